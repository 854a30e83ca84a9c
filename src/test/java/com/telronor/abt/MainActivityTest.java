package com.telronor.abt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(ACRA.getErrorReporter());
		assertNotNull(a.findViewById(R.id.imgABLogo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtABTitle).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txtSearchInput).getVisibility());
		assertEquals(a.DEFAULT_URL, shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
