/*
 * Robolectric tests drive MainActivity through its url extra, action bar buttons, search field,
 * options menu, back key, WebViewClient callbacks, saved state and crash reporting. They check
 * what the shadow WebView last loaded or which intent the activity started. The helpers find the
 * WebView by id and read the activity's private mMenu field by reflection. They also push fake
 * history entries into the shadow so that back and forward have pages to move between. Each test
 * builds its own activity, and setup() runs the whole start-up lifecycle, so views and menu exist
 * before any click or tap.
 */
package com.telronor.abt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Base of every shop URL the assertions expect; paths such as /mobile/cart.php are appended to
	 * it.
	 */
	private static final String SHOP = "http://www.shop.example";

	/**
	 * The extra is added only for a non-null url, so start(null) tests the path where the intent
	 * has no extra at all.
	 */
	private MainActivity start(String url) {
		Intent i = new Intent();
		if (url != null) {
			i.putExtra("url", url);
		}
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	private WebView web(MainActivity a) {
		return (WebView)a.findViewById(R.id.webView);
	}

	/**
	 * Returns the argument of the most recent loadUrl on the shadow, or null when nothing was
	 * loaded, as the rotation test relies on.
	 */
	private String loaded(MainActivity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/**
	 * After these two pushes the WebView reports /mobile/2 as its URL, and one step back reaches
	 * /mobile/1.
	 */
	private ShadowWebView withHistory(MainActivity a) {
		ShadowWebView w = shadowOf(web(a));
		w.pushEntryToHistory(SHOP + "/mobile/1");
		w.pushEntryToHistory(SHOP + "/mobile/2");
		return w;
	}

	private WebViewClient client(MainActivity a) {
		return shadowOf(web(a)).getWebViewClient();
	}

	/**
	 * Index order, shown by optionsMenu: 0 back, 1 forward, 2 reload, 3 home, 4 open in browser, 5
	 * tracking, 6 help.
	 */
	private MenuItem item(MainActivity a, int index) {
		return ((Menu)ReflectionHelpers.getField(a, "mMenu")).getItem(index);
	}

	// the wrapper ActionBarSherlock puts around each item runs the item's listener, as a tap does
	private void tap(MainActivity a, int index) {
		((android.view.MenuItem.OnMenuItemClickListener)item(a, index)).onMenuItemClick(null);
	}

	/**
	 * Firing IME_ACTION_SEARCH on the view runs the activity's editor listener, just as the
	 * keyboard's search key would.
	 */
	private String search(MainActivity a, String words) {
		TextView t = (TextView)a.findViewById(R.id.txtSearchInput);
		t.setText(words);
		t.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return loaded(a);
	}

	@Test
	public void start() {
		MainActivity a = start(null);
		// ACRA must already be set up by the time setup() returns, and with no url extra the
		// activity loads DEFAULT_URL.
		assertNotNull(ACRA.getErrorReporter());
		assertEquals(R.style.Theme_Sherlock, (int)shadowOf(a).callGetThemeResId());
		assertNotNull(a.getSupportActionBar().getCustomView().findViewById(R.id.imgABLogo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtABTitle).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txtSearchInput).getVisibility());
		assertEquals(a.DEFAULT_URL, loaded(a));
	}

	@Test
	public void urlExtraOpensOnlyShopPages() {
		// Both https and an upper-case host are accepted. A different host, a non-http scheme, or
		// a URL with a raw space falls back to SHOP/mobile.
		String[] opened = {"https://www.shop.example/mobile/p.php", "http://WWW.SHOP.EXAMPLE/mobile"};
		for (String url : opened) {
			assertEquals(url, loaded(start(url)));
		}
		String[] refused = {"http://other.example/mobile", "ftp://www.shop.example/mobile", "http://www.shop.example/a b"};
		for (String url : refused) {
			assertEquals(SHOP + "/mobile", loaded(start(url)));
		}
	}

	@Test
	public void logoLoadsHome() {
		MainActivity a = start(SHOP + "/mobile/p.php");
		a.findViewById(R.id.imgABLogo).performClick();
		assertEquals(a.DEFAULT_URL, loaded(a));
	}

	@Test
	public void searchLoadsEncodedWords() {
		MainActivity a = start(null);
		a.findViewById(R.id.btnSearch).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtSearchInput).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txtABTitle).getVisibility());
		InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Words are form-encoded as UTF-8: the space becomes +, & becomes %26, and é becomes its
		// two bytes %C3%A9.
		assertEquals(SHOP + "/search/msearch.php?keywords=a+b%26%C3%A9", search(a, "a b&é"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txtSearchInput).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtABTitle).getVisibility());
	}

	@Test
	public void searchRules() {
		MainActivity a = start(null);
		// Empty input is not rejected and still loads the search page with an empty keywords
		// value.
		assertEquals(SHOP + "/search/msearch.php?keywords=", search(a, ""));
		TextView t = (TextView)a.findViewById(R.id.txtSearchInput);
		// Editor actions other than search return false, so the field does not consume them.
		assertFalse(shadowOf(t).getOnEditorActionListener().onEditorAction(t, EditorInfo.IME_ACTION_DONE, null));
		// Two clicks open and then close the search field, leaving the title visible again.
		a.findViewById(R.id.btnSearch).performClick();
		a.findViewById(R.id.btnSearch).performClick();
		assertEquals(View.INVISIBLE, t.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtABTitle).getVisibility());
	}

	@Test
	public void cartLoadsCart() {
		MainActivity a = start(null);
		a.findViewById(R.id.btnCart).performClick();
		assertEquals(SHOP + "/mobile/cart.php", loaded(a));
	}

	@Test
	public void buttonsTurnBlueWhilePressed() {
		MainActivity a = start(null);
		for (int id : new int[] {R.id.btnSearch, R.id.btnCart}) {
			View b = a.findViewById(id);
			// The obtain arguments are downTime, eventTime, action, x, y and metaState. Only the
			// action matters here.
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertEquals(0xFF277693, ((ColorDrawable)b.getBackground()).getColor());
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			assertEquals(Color.TRANSPARENT, ((ColorDrawable)b.getBackground()).getColor());
		}
	}

	@Test
	public void optionsMenu() {
		MainActivity a = start(null);
		// With no history, the back item must not call goBack at all.
		tap(a, 0);
		assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
		ShadowWebView w = withHistory(a);
		tap(a, 0);
		assertEquals(SHOP + "/mobile/1", web(a).getUrl());
		tap(a, 1);
		assertEquals(SHOP + "/mobile/2", web(a).getUrl());
		tap(a, 2);
		assertEquals(1, w.getReloadInvocations());
		tap(a, 4);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(SHOP + "/mobile/2", browser.getDataString());
		tap(a, 5);
		assertEquals(SHOP + "/mobile/tracking.php", loaded(a));
		tap(a, 6);
		assertEquals(SHOP + "/mobile_pages/help.php", loaded(a));
		// Home is tapped last because it replaces the loaded URL that the tracking and help checks
		// read.
		tap(a, 3);
		assertEquals(a.DEFAULT_URL, loaded(a));
	}

	@Test
	public void backKeyGoesBackInHistoryFirst() {
		MainActivity a = start(null);
		ShadowWebView w = withHistory(a);
		// While history exists, onKeyDown consumes back and goes one page back instead of
		// finishing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(SHOP + "/mobile/1", web(a).getUrl());
		assertFalse(a.isFinishing());
		// Now at the first entry, a full down/up back press finishes the activity without a second
		// goBack.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, w.getGoBackInvocations());
		assertTrue(a.isFinishing());
	}

	@Test
	public void linksOnTheShopStayInTheApp() {
		MainActivity a = start(null);
		// Shop links load inside the WebView and start no intent. Other hosts go to an ACTION_VIEW
		// intent, and both cases return true.
		assertTrue(client(a).shouldOverrideUrlLoading(web(a), SHOP + "/mobile/p.php"));
		assertEquals(SHOP + "/mobile/p.php", loaded(a));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(client(a).shouldOverrideUrlLoading(web(a), "http://other.example/p"));
		assertEquals("http://other.example/p", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void linkRules() {
		MainActivity a = start(SHOP + "/mobile/p.php");
		// Even on the shop host, the full-site parameter and a URL with a raw space are sent to
		// the browser.
		String[] browser = {SHOP + "/mobile?mbl_force_full_site=1", SHOP + "/a b"};
		for (String url : browser) {
			assertTrue(client(a).shouldOverrideUrlLoading(web(a), url));
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(url, i.getDataString());
		}
		// about:blank is treated as a request to go home.
		assertTrue(client(a).shouldOverrideUrlLoading(web(a), "about:blank"));
		assertEquals(a.DEFAULT_URL, loaded(a));
		// a link that no installed app can open leaves the app on its page
		shadowOf(a.getApplication()).checkActivities(true);
		assertTrue(client(a).shouldOverrideUrlLoading(web(a), "unknownscheme:x"));
		assertEquals(a.DEFAULT_URL, loaded(a));
	}

	@Test
	public void pageProgressAndHistory() {
		MainActivity a = start(null);
		// The bar is the platform window's horizontal progress bar, looked up by its system id
		// name.
		View bar = a.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
		client(a).onPageStarted(web(a), a.DEFAULT_URL, null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		client(a).onPageFinished(web(a), a.DEFAULT_URL);
		assertEquals(View.GONE, bar.getVisibility());
		// On the first page, back and forward are both disabled. A disabled icon is drawn at alpha
		// 64, an enabled one at 255.
		assertFalse(item(a, 0).isEnabled());
		assertEquals(64, item(a, 0).getIcon().getAlpha());
		assertFalse(item(a, 1).isEnabled());
		withHistory(a);
		// After going back to the first entry, only forward becomes enabled.
		web(a).goBack();
		client(a).onPageFinished(web(a), SHOP + "/mobile/1");
		assertTrue(item(a, 1).isEnabled());
		assertEquals(255, item(a, 1).getIcon().getAlpha());
		assertFalse(item(a, 0).isEnabled());
	}

	@Test
	public void loadErrorShowsOwnPage() {
		MainActivity a = start(null);
		// SHOP as the base URL makes the page's href "/" resolve to the shop root, and about:blank
		// is recorded as its history URL.
		client(a).onReceivedError(web(a), WebViewClient.ERROR_HOST_LOOKUP, "x", a.DEFAULT_URL);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(a)).getLastLoadDataWithBaseURL();
		assertEquals(SHOP, page.baseUrl);
		assertEquals("about:blank", page.historyUrl);
		assertTrue(page.data.contains("<a href=\"/\">"));
	}

	@Test
	public void rotationKeepsHistory() {
		// Creating from saved state loads nothing. The WebView history comes back only in
		// restoreInstanceState, with /mobile/2 current and back possible.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		withHistory(c.get());
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		ActivityController<MainActivity> r = Robolectric.buildActivity(MainActivity.class).create(state);
		assertNull(loaded(r.get()));
		MainActivity a = r.start().restoreInstanceState(state).get();
		assertEquals(SHOP + "/mobile/2", web(a).getUrl());
		assertTrue(web(a).canGoBack());
	}

	@Test
	public void crashSendsOneReport() throws Exception {
		MainActivity a = start(null);
		List<String> reports = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port. The handler runs on a server thread, which is
		// why the list is a CopyOnWriteArrayList.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			reports.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// A length of -1 sends the 200 response with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		receiver.start();
		try {
			ACRA.getConfig().setFormUri("http://127.0.0.1:" + receiver.getAddress().getPort() + "/report");
			ACRA.getErrorReporter().handleException(new RuntimeException("crash-marker-13"));
			// Polls for up to 200 × 50 ms = 10 s until both the report and the toast appear. The
			// main looper is idled each round so the posted toast can run.
			for (int i = 0; i < 200 && (reports.isEmpty() || ShadowToast.getTextOfLatestToast() == null); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The extra wait gives a duplicate report time to arrive, so the single-report
			// assertion means something.
			Thread.sleep(500);
			assertEquals(a.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
			assertEquals(1, reports.size());
			assertTrue(reports.get(0).contains("crash-marker-13"));
		} finally {
			// stop(0) closes the server at once, whether or not the assertions passed.
			receiver.stop(0);
		}
	}
}
