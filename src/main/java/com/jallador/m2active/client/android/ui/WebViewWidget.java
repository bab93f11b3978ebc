/*
 * Exposes an Android WebView to Lua scripts as the "WebView" class, which inherits the View
 * class's script members. createView builds the web view with a page client, a JavaScript bridge
 * named m2active, a touch listener and a picture listener; script functions then load HTML, assets
 * or URLs and move through history. Each URL the page client checks passes through shouldAllowUrl,
 * which compares it with the blocked prefix list and posts blockedUrl or willLoadUrl to the
 * listener table. A finished page sets pageLoaded, and the next picture callback requests a new
 * layout so that the intrinsic size methods measure the real content.
 */
package com.jallador.m2active.client.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.d.widgets.ExtendedWebView;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.file.FileEntry;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import java.util.Vector;

/**
 * A widget that shows a web browser.
 */
public class WebViewWidget extends BaseView 
{
	private static final String TAG = WebViewWidget.class.getSimpleName();
			
	private LuaTable listener = null;
	/**
	 * Raw Vector of String prefixes. addBlockedUrlPrefix and shouldAllowUrl both lock it while
	 * they use it.
	 */
	private Vector blockedUrlPrefixes = new Vector();
	// Set when the deprecated "listener" property is used; events then leave out the widget argument
	private boolean passThisToListener = false;
	/**
	 * Starts false, so JavaScript stays off until the enableJavascript property is set;
	 * callJavascript reads this flag.
	 */
	private boolean javascriptEnabled = false;
	/**
	 * Set by onPageFinished and cleared by the first new picture after that, so each load causes
	 * only one relayout.
	 */
	private boolean pageLoaded = false;
	
	public static final void register() {
		registerClass("WebView", WebViewWidget.class);
		inheritClass("View");
		defineFunction("loadHtml", new LoadHtmlFunction());
		defineFunction("loadUrl", new LoadUrlFunction());
		defineFunction("addBlockedUrlPrefix", new AddBlockedUrlPrefixFunction());
		defineFunction("deleteCookies", new DeleteCookiesFunction());
		defineFunction("callJavascript", new CallJavascriptFunction());
		defineFunction("back", new GoBackFunction());
		defineFunction("forward", new GoForwardFunction());
		defineFunction("refresh", new ReloadFunction());
		registerName("listener");
		registerName("webViewListener");
		registerName("allowZoom");
		registerName("enableJavascript");
		commitClass();
	}
	
	@Override
	protected View createView(Context context) {
		ExtendedWebView webview = new ExtendedWebView(context, this);
		webview.setFocusable(true);
		webview.setFocusableInTouchMode(true);
		webview.getSettings().setJavaScriptEnabled(this.javascriptEnabled);
		// Page JavaScript reaches the script listener by calling m2active.callback(text), which
		// becomes a javascriptCallback event.
		webview.addJavascriptInterface(new JavascriptBridge(this), "m2active");
		webview.setWebViewClient(new PageClient(this));
		webview.getSettings().setDomStorageEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setOnTouchListener(new WebViewTouchListener(this, webview));
		webview.setPictureListener(new PictureHandler());

		return webview;
	}
	@Override
	protected String getModuleName() {
		return "WebView";
	}
	public WebView getWebView() {
		return (WebView)this.view;
	}
	
	@Override
	public View getView() {
		return getWebView();
	}
	
	protected void loadHtml(String html, String baseUrl) {
		WebView view = getWebView();
		// A null MIME type makes WebView use text/html. Relative links inside the HTML resolve
		// against baseUrl.
		view.loadDataWithBaseURL(baseUrl, html, null, null, null);
	}
	
	protected void loadAsset(FileEntry fileEntry) {
		// FileEntry paths are resolved inside the app's packaged assets folder.
		String path = "file:///android_asset/" + fileEntry.getDevicePath();
		WebView view = getWebView();
		view.loadUrl(path);
	}
	
	protected void loadUrl(String url) {
		WebView view = getWebView();
		view.loadUrl(url);
	}	
	
	protected static void clearCookies() {
		// CookieSyncManager must be created before CookieManager is used on older Android
		// versions. Cookies are removed for the whole app, and saved usernames and passwords are
		// cleared too.
		android.webkit.CookieSyncManager.createInstance(M2ActiveClient.getInstance());
		android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
		cookieManager.removeAllCookie();
		android.webkit.WebViewDatabase.getInstance(M2ActiveClient.getInstance()).clearUsernamePassword();
	}
	
	protected void goForward() {
		WebView webView = getWebView();
		webView.goForward();
		
	}
	
	protected void goBack() {
		WebView webView = getWebView();
		webView.goBack();
	}
	
	protected void reload() {
		WebView webView = getWebView();
		webView.reload();
	}
	
	public boolean shouldAllowUrl(String url) {
		boolean isBlocked = false;
		synchronized (blockedUrlPrefixes) {
			for (int i = 0; i < blockedUrlPrefixes.size(); i++) {
				if (url.startsWith((String)blockedUrlPrefixes.elementAt(i))) {
					isBlocked = true;
					break;
				}
			}
		}
		Object[] eventArgs;
		if (passThisToListener) {
			eventArgs = new Object[] { url };
		} else {
			eventArgs = new Object[] { this, url };
		}
		if (isBlocked) {
			postScriptEventArgs(listener, "blockedUrl", eventArgs);
			return false;
		} else {
			postScriptEventArgs(listener, "willLoadUrl", eventArgs);
			return true;
		}
		
	}
	@Override
	protected boolean handleObjectSet(String key, Object value) {
		// Both names replace the same listener, and whichever name was set last decides the form
		// of the event arguments.
		if ("listener" == key) {
			LogDispatcher.logDeprecated(key, LogDispatcher.Kinds.kindProperty, "webViewListener");
			this.passThisToListener = true;
			this.listener = (LuaTable)value;
		} else if ("webViewListener" == key) {
			this.passThisToListener = false;
			this.listener = (LuaTable)value;
		} else {
			return super.handleObjectSet(key, value);
		}
		return true;
	}
	@Override
	protected boolean handleBooleanSet(String key, boolean value) {
		// Zoom is written straight to the view settings and handled only here. enableJavascript is
		// applied to the view and then also passed on to the superclass, whose result is returned.
		if ("allowZoom" == key) {
			getWebView().getSettings().setBuiltInZoomControls(value);
		} else {
			if ("enableJavascript" == key) {
				this.javascriptEnabled = value;
				getWebView().getSettings().setJavaScriptEnabled(this.javascriptEnabled);
			}
			return super.handleBooleanSet(key, value);
		}
		return true;
	}
	@Override
	protected Object lookupSpecial(String key) {
		if ("allowZoom" == key) {
			// Zoom is read back from the view settings rather than from a field.
			return getWebView().getSettings().getBuiltInZoomControls() ? Boolean.TRUE : Boolean.FALSE;
		} else if ("webViewListener" == key) {
			return this.listener;
		} else if ("enableJavascript" == key) {
			return this.javascriptEnabled;
		} else {
			return super.lookupSpecial(key);
		}
	}
	
	private class PageClient extends WebViewClient {
		private final WebViewWidget owner;
		
		public PageClient(WebViewWidget owner)
		{
			this.owner = owner;
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			if (WebViewWidget.this.listener != null) {
				// Listeners set under the old name get null here instead of the widget.
				Object param = WebViewWidget.this.passThisToListener ? null : owner;
				postScriptEvent(WebViewWidget.this.listener, "loadingFailed", param);
			}
		}
		public void onPageFinished(WebView view, String url) {
			// Marks the load so that the next rendered picture triggers one relayout.
			WebViewWidget.this.pageLoaded = true;
			if (WebViewWidget.this.listener != null) {
				Object param = WebViewWidget.this.passThisToListener ? null : owner;
				postScriptEvent(WebViewWidget.this.listener, "loadingCompleted", param);
			}
		}
        public void onLoadResource(WebView view, String url) { 
    		// A blocked sub-resource stops the loading of the whole page, not only that resource.
    		if (!shouldAllowUrl(url)) {
    			view.stopLoading();
    		}
        }
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Returning true cancels navigation to a blocked URL; allowed URLs load in this same
    		// view.
    		return !shouldAllowUrl(url);
        }
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
        	// From API 11 the default handling is kept. On older versions the start of a page load
        	// is also checked against the block list.
        	if (android.os.Build.VERSION.SDK_INT >= 11) {
        		super.onPageStarted(view, url, favicon);
        	} else {
        		if (!shouldAllowUrl(url)) {
        			view.stopLoading();
        		}
        	}
        }
	}
	
	private final class JavascriptBridge {
		private final WebViewWidget owner;
		
		public JavascriptBridge(WebViewWidget owner)
		{
			this.owner = owner;
		}
		
		@JavascriptInterface
		public void callback(String arg) {
			if (WebViewWidget.this.listener != null) {
				// Unlike the page events, this callback always passes the widget, whichever
				// listener name was used.
				Object [] params = new Object [] { owner, arg };
				postScriptEventArgs(WebViewWidget.this.listener, "javascriptCallback", params);
			}
		}
	}	
	
	private class PictureHandler implements WebView.PictureListener {
		public void onNewPicture(WebView view, Picture picture) {
			if (WebViewWidget.this.pageLoaded == true) {
				WebViewWidget.this.pageLoaded = false;
				// The loaded page has now drawn content, so a relayout lets the intrinsic width
				// and height reflect it.
				view.requestLayout();
			}
		}
	}
	@Override
	public int getIntrinsicMinWidth() 
	{ 
		ExtendedWebView view = (ExtendedWebView)getWebView();
		// Measured with no limit on width or height, so the result is the content's natural width.
		view.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredWidth();
	}
	@Override
	public int getIntrinsicMinHeight(int width) 
	{
		ExtendedWebView view = (ExtendedWebView)getWebView();
		view.measure(
				MeasureSpecs.clampedMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int result = view.getMeasuredHeight();
		if (result == 0)
			result = 2;
		return result;
	}
	
	private static final class LoadUrlFunction implements JavaFunction {

		public LoadUrlFunction() {}
		
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// self is read before the argument count is checked. Any arguments after the URL are
			// ignored.
			WebViewWidget self = (WebViewWidget)args.get(0);
			if (nargs < 2) 
				throw new ArgumentCountException(2, nargs, "self, url");
			
			self.loadUrl((String)args.get(1));
			return 0;
		}
		
	}


	private static final class LoadHtmlFunction implements JavaFunction {

		public LoadHtmlFunction() { }

		public int call(LuaCallFrame args, int nargs) {
			WebViewWidget self = (WebViewWidget)args.get(0);
			// Two arguments mean a packaged file, and three or more mean an HTML string with a
			// base URL. Fewer than two raise an error that says three were expected.
			if (nargs == 2) {
				// provided self and file object
				self.loadAsset((FileEntry)args.get(1));
			} else if (nargs >= 3) {
				// provided self, html string and base url
				self.loadHtml((String)args.get(1), (String)args.get(2));
			} else {
				throw new ArgumentCountException(3, nargs, "self, html, baseUrl");
			}
			return 0;
		}
	}

	private static final class AddBlockedUrlPrefixFunction implements JavaFunction {

		public AddBlockedUrlPrefixFunction() {}
		
		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 2)
				throw new ArgumentCountException(2, nargs, "self, urlPrefix");
			WebViewWidget self = (WebViewWidget)args.get(0);
			String urlPrefix = (String)args.get(1);
			
			// Locks the same vector that shouldAllowUrl scans, so adding a prefix waits for any
			// scan already in progress.
			synchronized (self.blockedUrlPrefixes) {
				self.blockedUrlPrefixes.addElement(urlPrefix);
			}
			return 0;
		}
		
	}

	private static class DeleteCookiesFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int nargs) {
			// Called as a plain function without self, since cookies are shared by every web view.
			if (nargs != 0) {
				throw new ArgumentCountException(0, nargs);
			}
			clearCookies();
			return 0;
		}
	}

	private static class CallJavascriptFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 2) {
				throw new RuntimeException("Incorrect number of arguments");
			}
			WebViewWidget self = (WebViewWidget)args.get(0);
			String javascript = (String)args.get(1);
			// Runs the code as a javascript: URL only when the flag is on. Otherwise it logs a
			// warning and returns without raising an error.
			if (self.javascriptEnabled) {
				WebView webView = self.getWebView();
				webView.loadUrl("javascript:" + javascript);
			} else {
				LogDispatcher.logWarning(TAG, "javascript was not enabled on this WebView, set enableJavascript to true before using callJavascript");
			}
			return 0;
		}
	}

	private static class GoBackFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 1) {
				throw new RuntimeException("Incorrect number of arguments");
			}
			WebViewWidget self = (WebViewWidget)args.get(0);
			self.goBack();
			return 0;
		}
	}

	private static class GoForwardFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 1) {
				throw new RuntimeException("Incorrect number of arguments");
			}
			WebViewWidget self = (WebViewWidget)args.get(0);
			self.goForward();
			return 0;
		}
	}

	private static class ReloadFunction implements JavaFunction {

		@Override
		public int call(LuaCallFrame args, int nargs) {
			if (nargs != 1) {
				throw new RuntimeException("Incorrect number of arguments");
			}
			WebViewWidget self = (WebViewWidget)args.get(0);
			self.reload();
			return 0;
		}
	}
}
