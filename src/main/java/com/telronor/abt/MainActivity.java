/*
 * Shows the shop's mobile site in a single WebView inside an ActionBarSherlock activity. The
 * activity has a custom top bar with a logo, title, search field and cart, plus a split action bar
 * for navigation buttons. onCreate wires the top bar and configures the WebView, then loads either
 * an allowed "url" extra from the launching intent or DEFAULT_URL. AbtWebViewClient filters every
 * navigation: links to hosts in mAllowedDomains stay in the WebView, and all others go to an
 * external ACTION_VIEW activity. After each page finishes, the client enables or dims Back and
 * Forward through toggleMenuItem, which depends on mMenu being set by onCreateOptionsMenu.
 */
package com.telronor.abt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.view.Window;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashSet;

public class MainActivity extends SherlockActivity {
	/**
	 * Records whether the search field currently replaces the title; the search button flips it,
	 * and showABSearch is the only method that writes it.
	 */
	private Boolean mShowingSearch = false;
	private Menu mMenu;
	private WebView mWebView;
	/**
	 * Lower-case host names the WebView may load itself. onCreate fills it with MOBILE_SITE_HOST
	 * only, and hosts are matched exactly, so other subdomains are not allowed.
	 */
	private HashSet<String> mAllowedDomains;

    public final String MOBILE_SITE_HOST = "www.shop.example";
    public final String DEFAULT_URL = "http://www.shop.example/mobile";
    /**
     * Menu item ids sit above Menu.FIRST; onPageFinished finds Back and Forward by these ids to
     * enable or dim them.
     */
    public final int BACK_MENU_ID = Menu.FIRST + 1;
	public final int FORWARD_MENU_ID = Menu.FIRST + 2;
	public final int REFRESH_MENU_ID = Menu.FIRST + 3;
	public final int BROWSER_MENU_ID = Menu.FIRST + 4;
	public final int HOME_MENU_ID = Menu.FIRST + 5;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the Sherlock action bar styling is in place
        // when the window is built.
        setTheme(R.style.Theme_Sherlock);
		
		super.onCreate(savedInstanceState);

		// Enable use of progressBar in action bar
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// The split bar moves menu items to the bottom on narrow screens. Like the progress
		// feature above, this is requested before setContentView further down, since window
		// features cannot be requested once content is set.
		getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		
		// Setup action bar look
		ActionBar actionBar = getSupportActionBar();
	    // Only the custom view is shown, so the standard title and icon are hidden and the
	    // inflated top bar supplies them instead.
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    View customActionBar = View.inflate(getApplicationContext(), R.layout.activity_main_topbar, null);
	    actionBar.setCustomView(customActionBar);
	    actionBar.show();
	    
	    // Default state is the ab logo with no search input visible
	    showABSearch(false);

	    // ab logo image - click to go home
		ImageView imgABLogo = ((ImageView)findViewById(R.id.imgABLogo));

		// Tapping the logo always loads DEFAULT_URL. mWebView is assigned later in onCreate, but
		// it is only read when a click actually happens.
		imgABLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl(DEFAULT_URL);
			}
		});
	   
		// Action bar buttons - search and cart
		ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		ImageButton btnCart = (ImageButton)findViewById(R.id.btnCart);

		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap switches between the title and the search field.
				showABSearch(!mShowingSearch);
			}
		});
		
		btnCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.loadUrl("http://"+MOBILE_SITE_HOST+"/mobile/cart.php");
			}
		});
		
		// Shared by both top bar buttons for press feedback: a solid highlight on touch down,
		// cleared on touch up. Returning false lets the click listeners still receive the tap.
		View.OnTouchListener actionButtonTouch = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(0xFF277693);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		};
		btnSearch.setOnTouchListener(actionButtonTouch);
		btnCart.setOnTouchListener(actionButtonTouch);
		
		// Action bar search input - GO
		final EditText txtSearchInput = (EditText)findViewById(R.id.txtSearchInput);
		
		txtSearchInput.setOnEditorActionListener(new OnEditorActionListener()
		{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    boolean handled = false;
		    // Only the keyboard's Search action submits; any other editor action returns false so
		    // default handling continues.
		    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    	String search = "";
			    try {
			    	search = v.getText().toString();
					// The query is URL-encoded as UTF-8 before being appended as the keywords
					// parameter; for example "red shoes" becomes "red+shoes".
					search = URLEncoder.encode(search, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			    
			    mWebView.loadUrl("http://www.shop.example/search/msearch.php?keywords="+search);
			    
			    // The field is hidden again after submitting, which also dismisses the keyboard.
			    showABSearch(false);
			    
		        handled = true;
		    }
		    return handled;
		}
		});
	   
		// Global webview settings, etc
		setContentView(R.layout.activity_main);
		
		mAllowedDomains = new HashSet<String>();
		mAllowedDomains.add(MOBILE_SITE_HOST);
		
		mWebView = (WebView)findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Routes link navigation through AbtWebViewClient so that off-site links leave the app.
		mWebView.setWebViewClient(new AbtWebViewClient());
		// Replaces the WebView default with one fixed user agent string, which is sent with every
		// request.
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android; en-us; com.telronor.abt) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

		String url = null;
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("url");
		}
		// A missing extra, or one failing isAllowedUrl, falls back to DEFAULT_URL; an ftp link or
		// a link to another host is therefore never loaded from the intent.
		if (url == null || !isAllowedUrl(url)) {
			url = DEFAULT_URL;
		}
		
		// On recreation, such as after rotation, the page is not loaded again;
		// onRestoreInstanceState restores the WebView state from the saved bundle instead.
		if (savedInstanceState == null) {
			mWebView.loadUrl(url);
		}
	}
	
	/**
	 * Accepts only absolute http or https URLs whose lower-cased host is in mAllowedDomains, and
	 * returns false on any parse failure or null part. A mixed-case scheme or host still matches,
	 * a javascript: URL fails the scheme test, and a relative path fails because its host is null.
	 */
	private boolean isAllowedUrl(String url) {
		try {
			URI u = new URI(url);
			String scheme = u.getScheme();
			String host = u.getHost();
			return scheme != null
					&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& host != null && mAllowedDomains.contains(host.toLowerCase());
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Records the new state first, then swaps the title and search field by visibility. INVISIBLE
	 * keeps their layout space. It then shows or hides the soft keyboard to match.
	 */
	private void showABSearch(boolean shown) {
		mShowingSearch = shown;
		EditText txtSearch = (EditText)findViewById(R.id.txtSearchInput);
		txtSearch.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		
		TextView txtABTitle = (TextView)findViewById(R.id.txtABTitle);
		txtABTitle.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
		
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (shown) {
	    	txtSearch.requestFocus();
	    	// toggleSoftInput switches the current keyboard state; selectAll then marks the
	    	// previous query so new typing replaces it.
	    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    	txtSearch.selectAll();
	    } else {
    		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item uses order 0, so they appear in the order added. Back and Forward always show
		// as actions, and the rest appear only when there is room or else in the overflow.
		MenuItem back_b = menu.add(Menu.NONE, BACK_MENU_ID,0,"Back")
				.setIcon(R.drawable.ic_back)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Each handler returns true to mark the click as consumed; Back does nothing when
				// there is no history.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				return true;
			}
		});
		back_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem forward_b = menu.add(Menu.NONE, FORWARD_MENU_ID,0,"Forward")
				.setIcon(R.drawable.ic_forward)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				return true;
			}
		});
		forward_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem refresh_b = menu.add(Menu.NONE, REFRESH_MENU_ID,0,"Refresh")
				.setIcon(R.drawable.ic_refresh)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				mWebView.reload();
				return true;
			}
		});
		refresh_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		MenuItem home_b = menu.add(Menu.NONE, HOME_MENU_ID,0,"Home")
				.setIcon(R.drawable.ic_home)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				mWebView.loadUrl(DEFAULT_URL);
				return true;
			}
		});
		home_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    
		MenuItem browser_b = menu.add(Menu.NONE, BROWSER_MENU_ID,0,"Open in Browser")
				.setIcon(R.drawable.ic_browser)
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Hands the URL currently shown to whichever external activity handles ACTION_VIEW
				// for it.
				String url = mWebView.getUrl();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				return true;
			}
		});
		browser_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    
		MenuItem tracking_b = menu.add(Menu.NONE, BROWSER_MENU_ID,0,"Order Tracking")
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				mWebView.loadUrl("http://"+MOBILE_SITE_HOST + "/mobile/tracking.php");
				return true;
			}
		});
		tracking_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItem help_b = menu.add(Menu.NONE, BROWSER_MENU_ID,0,"Help")
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				mWebView.loadUrl("http://"+MOBILE_SITE_HOST + "/mobile_pages/help.php");
				return true;
			}
		});
		help_b.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    
		// Kept so toggleMenuItem can update items after page loads; it stays null until the menu
		// has been created.
		mMenu = menu;
		
		return true;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the WebView back/forward list and current page saved by onSaveInstanceState
		// below.
		mWebView.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}
	/**
	 * This is where we consume the back key when we can go back in the browser history
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final boolean consumed;
		// The hardware Back key walks WebView history first; the activity's default key handling
		// runs only when there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	/**
	 * Enables or disables the item with the given id and sets its icon alpha to 255 or 64, so a
	 * disabled item looks dimmed. The try/catch covers mMenu still being null if a page finishes
	 * before the menu exists, and a missing item is left unchanged.
	 */
	public void toggleMenuItem(int menu_id, boolean enabled) {
			MenuItem i = null;
			try {
				i = mMenu.findItem(menu_id);
			} catch (Exception e) {}
			if (i != null) {
				i.setEnabled(enabled);
				i.getIcon().setAlpha(enabled ? 255 : 64);
			}
	}
	
	/**
	 * Decides for each navigation whether the WebView or an external app opens the URL, and
	 * updates the progress bar and navigation buttons around each page load.
	 */
	private class AbtWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// about:blank, which the error page below uses as its history URL, is turned into the
			// home page.
			if (url.equals("about:blank")) {
				url = DEFAULT_URL;
			}
			
			boolean allowed_url = false;
			// Any URL containing mbl_force_full_site is sent outside the app, even when it points
			// at an allowed host.
			if (url!=null && url.contains("mbl_force_full_site")) {
				allowed_url = false;
			} else {
				try {
					URI u = new URI(url);
					
					// Unlike isAllowedUrl, this check ignores the scheme; only the lower-cased
					// host must be in mAllowedDomains.
					if (u.getHost() != null && mAllowedDomains.contains(u.getHost().toLowerCase())) {
						allowed_url = true;
					}
				}
				catch (Exception use) {
					Log.w("DeliveryBrowser", "URISyntaxException: " + use.getMessage());
				}
			}

			// Disallowed or unparseable URLs go to an ACTION_VIEW intent, and if no activity can
			// handle it the link is dropped without notice. Both branches return true, so the
			// WebView never navigates on its own; allowed URLs are loaded explicitly with loadUrl.
			if (!allowed_url) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {}
			} else {
				view.loadUrl(url);
			}
			return true;
		}
	
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Puts the window progress bar into indeterminate mode while a page loads;
			// onPageFinished reverses each of these calls.
			MainActivity.this.setProgressBarIndeterminate(true);
			MainActivity.this.setProgressBarIndeterminateVisibility(true);
			MainActivity.this.setProgressBarVisibility(true);
			
			super.onPageStarted(view, url, favicon);
		}

		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			String page_load_error = "<style>body { background-color: #333; color: white; padding: 80px 40px 0 40px; text-align: center;} a {color: #999} </style>Unable to load the requested page. <br/><br/> Please be sure you have an internet connection, then" +
					"reload or click <a href=\"/\">here</a> to go to the Shop homepage.";

			// The error page uses the mobile site as its base URL, so its link to "/" resolves to
			// the site's home page. It uses about:blank as its history URL, which
			// shouldOverrideUrlLoading maps to DEFAULT_URL.
			view.loadDataWithBaseURL("http://"+MOBILE_SITE_HOST, page_load_error, "text/html", "UTF-8", "about:blank");
		
			super.onReceivedError(view, errorCode, description, failingUrl);
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			MainActivity.this.setProgressBarIndeterminate(false);
			MainActivity.this.setProgressBarIndeterminateVisibility(false);
			MainActivity.this.setProgress(0);
			MainActivity.this.setProgressBarVisibility(false);
			
			// Back and Forward are refreshed after every finished page so their enabled state
			// follows the WebView history.
			toggleMenuItem(BACK_MENU_ID, mWebView.canGoBack());
			toggleMenuItem(FORWARD_MENU_ID, mWebView.canGoForward());
			
			super.onPageFinished(view, url);
		}
	}

}
