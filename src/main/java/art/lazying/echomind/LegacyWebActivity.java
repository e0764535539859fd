/*
 * Builds a full-screen web viewer in code: a toolbar with close, title and retry controls, a thin
 * progress bar, and a frame that stacks the WebView under a hidden error panel. Colors come from
 * the theme palette stored in AccountStore, and labels are translated for the stored language
 * code. The start URL comes from an intent extra, is resolved through the shared host config, and
 * falls back to the default origin when its host is not allowed. `loadUrl` adds session headers
 * for group-agent pages, while `reload` and `showError` switch between the page and the error
 * panel. `releaseWebView` tears the view down and nulls it, after which `reload` finishes the
 * activity.
 */
package art.lazying.echomind;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.n_2;
import androidx.activity.s_2;

import app.ui.AccountStore;
import app.ui.AppUtils;
import app.ui.LegacyWebChromeClient;
import app.ui.LegacyWebClickListener;
import app.ui.ServerConfig;
import app.ui.SocialApi;
import app.ui.ThemePalette;
import app.ui.WebPageClient;

import java.util.HashMap;

public final class LegacyWebActivity extends Activity {
	public static final int DEFAULT_MODE = 0;
	/**
	 * Light defaults only; onCreate overwrites all five colors from the palette before any view is
	 * built.
	 */
	public int backgroundColor = Color.rgb( 245, 248, 252 );
	public int toolbarColor = Color.WHITE;
	public int primaryTextColor = Color.rgb( 17, 24, 39 );
	public int secondaryTextColor = Color.rgb( 107, 114, 128 );
	public int accentColor = Color.rgb( 37, 99, 235 );
	/**
	 * Becomes null after releaseWebView, so the methods below check it before use.
	 */
	public WebView webView;
	public ProgressBar progressBar;
	public LinearLayout errorPanel;
	public TextView errorMessage;
	public AccountStore session;
	public SocialApi strings;
	/**
	 * The resolved, host-checked URL from onCreate; reload uses it when the WebView reports no
	 * current URL.
	 */
	public String startUrl;

	@Override
	public final void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		session = new AccountStore( this );
		strings = new SocialApi( this );
		// The palette is read before any view is created because every view color below comes from
		// these fields.
		ThemePalette palette = ThemePalette.forTheme( session.getAppTheme() );
		backgroundColor = palette.background;
		toolbarColor = palette.surface;
		primaryTextColor = palette.text;
		secondaryTextColor = palette.textMuted;
		accentColor = palette.accent;
		LinearLayout root = new LinearLayout( this );
		root.setOrientation( LinearLayout.VERTICAL );
		root.setBackgroundColor( backgroundColor );

		LinearLayout toolbar = new LinearLayout( this );
		toolbar.setOrientation( LinearLayout.HORIZONTAL );
		toolbar.setGravity( Gravity.CENTER_VERTICAL );
		toolbar.setPadding( dpToPx( 12 ), dpToPx( 10 ), dpToPx( 12 ), dpToPx( 8 ) );
		toolbar.setBackgroundColor( toolbarColor );

		Button close = new Button( this );
		close.setText( strings.translate( "Close", "关闭", "閉じる", session.getAppLanguageCode() ) );
		close.setTextColor( primaryTextColor );
		close.setAllCaps( false );
		close.setOnClickListener( new LegacyWebClickListener( this, 0 ) );
		toolbar.addView( close, new LinearLayout.LayoutParams( dpToPx( 92 ), dpToPx( 48 ) ) );

		TextView title = new TextView( this );
		// A null intent, a missing extra or a whitespace-only title all show "Legacy Web".
		String requestedTitle = getIntent() == null ? null : getIntent().getStringExtra( "art.lazying.echomind.extra.LEGACY_TITLE" );
		title.setText( requestedTitle == null || requestedTitle.trim().isEmpty() ? "Legacy Web" : requestedTitle );
		title.setTextSize( 18 );
		title.setTextColor( primaryTextColor );
		title.setGravity( Gravity.CENTER );
		toolbar.addView( title, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );

		Button retry = new Button( this );
		retry.setText( strings.translate( "Retry", "重试", "再試行", session.getAppLanguageCode() ) );
		retry.setTextColor( accentColor );
		retry.setAllCaps( false );
		retry.setOnClickListener( new LegacyWebClickListener( this, 1 ) );
		toolbar.addView( retry, new LinearLayout.LayoutParams( dpToPx( 92 ), dpToPx( 48 ) ) );
		root.addView( toolbar );

		// The horizontal style with a maximum of 100 gives a percent scale.
		progressBar = new ProgressBar( this, null, android.R.attr.progressBarStyleHorizontal );
		progressBar.setMax( 100 );
		root.addView( progressBar, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, dpToPx( 4 ) ) );

		// The error panel is added after the WebView, so it draws on top of it when visible.
		FrameLayout webContainer = new FrameLayout( this );
		webView = new WebView( this );
		webContainer.addView( webView, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

		errorPanel = new LinearLayout( this );
		errorPanel.setOrientation( LinearLayout.VERTICAL );
		errorPanel.setGravity( Gravity.CENTER );
		errorPanel.setPadding( dpToPx( 28 ), dpToPx( 28 ), dpToPx( 28 ), dpToPx( 28 ) );
		errorPanel.setBackgroundColor( backgroundColor );
		// Hidden until showError is called.
		errorPanel.setVisibility( View.GONE );
		TextView errorTitle = new TextView( this );
		errorTitle.setText( strings.translate( "Unable to load", "无法加载", "読み込めません", session.getAppLanguageCode() ) );
		errorTitle.setTextSize( 20 );
		errorTitle.setTextColor( primaryTextColor );
		errorTitle.setGravity( Gravity.CENTER );
		errorPanel.addView( errorTitle );
		errorMessage = new TextView( this );
		// The same default text is reused by showError when it receives a blank message.
		errorMessage.setText( "Check your connection and try again." );
		errorMessage.setTextSize( 14 );
		errorMessage.setTextColor( secondaryTextColor );
		errorMessage.setGravity( Gravity.CENTER );
		errorMessage.setPadding( 0, dpToPx( 10 ), 0, dpToPx( 16 ) );
		errorPanel.addView( errorMessage );
		Button errorRetry = new Button( this );
		errorRetry.setText( strings.translate( "Retry", "重试", "再試行", session.getAppLanguageCode() ) );
		errorRetry.setAllCaps( false );
		errorRetry.setTextColor( Color.WHITE );
		errorRetry.setBackgroundColor( accentColor );
		errorRetry.setOnClickListener( new LegacyWebClickListener( this, 2 ) );
		errorPanel.addView( errorRetry, new LinearLayout.LayoutParams( dpToPx( 160 ), dpToPx( 48 ) ) );
		webContainer.addView( errorPanel, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		// Zero height with weight 1 lets the frame take all the space left below the toolbar and
		// progress bar.
		root.addView( webContainer, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 ) );
		AppUtils.setupEdgeToEdge( this, root, toolbarColor, backgroundColor );

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		settings.setDatabaseEnabled( true );
		settings.setMediaPlaybackRequiresUserGesture( false );
		settings.setLoadWithOverviewMode( true );
		settings.setUseWideViewPort( true );
		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie( true );
		// First-party cookies are accepted, but third-party cookies are refused for this WebView.
		cookies.setAcceptThirdPartyCookies( webView, false );
		webView.setWebChromeClient( new LegacyWebChromeClient( this ) );
		webView.setWebViewClient( new WebPageClient( this, 0 ) );

		// The dispatcher registration exists only on API 33 and later; older versions rely on
		// onBackPressed.
		if ( Build.VERSION.SDK_INT >= 33 ) {
			n_2.h( getOnBackInvokedDispatcher(), new s_2( 1, this ) );
		}

		String requestedUrl = getIntent() == null ? null : getIntent().getStringExtra( "art.lazying.echomind.extra.LEGACY_URL" );
		SocialApi config = ServerConfig.hostConfig;
		// The URL is resolved first and the host check then runs on the resolved form, not on the
		// raw extra.
		String resolved = config.resolveUrl( requestedUrl );
		// Fall back to the default origin for hosts that are not allowed
		if ( !config.isAllowedUri( Uri.parse( resolved ) ) ) {
			resolved = ServerConfig.defaultOrigin;
		}

		// Saved before loading so reload has a fallback if the page never reports a URL.
		startUrl = resolved;
		loadUrl( resolved );
	}

	@Override
	public final void onBackPressed() {
		// Back moves through the page history first and closes the activity only when there is no
		// history or the WebView is gone.
		if ( webView != null && webView.canGoBack() ) {
			webView.goBack();
			return;
		}

		finish();
	}

	@Override
	public final void onDestroy() {
		// The WebView is torn down before the superclass finishes destroying the activity.
		releaseWebView();
		super.onDestroy();
	}

	public final void loadUrl( String resolved ) {
		Uri resolvedUri = Uri.parse( resolved );
		SocialApi config = ServerConfig.hostConfig;
		String path = resolvedUri.getPath();
		// Group-agent pages on allowed hosts receive the session headers
		if ( config.isAllowedUri( resolvedUri ) && path != null && path.startsWith( "/miniprogram/group-agent/" ) ) {
			HashMap<String, String> headers = new HashMap<>();
			headers.put( "X-Session-Id", session.getSessionId() );
			headers.put( "X-EchoMind-Client", "android" );
			webView.loadUrl( resolved, headers );
			return;
		}

		webView.loadUrl( resolved );
	}

	public final void reload() {
		// After releaseWebView there is nothing to reload, so the activity closes instead.
		if ( webView == null ) {
			finish();
			return;
		}

		errorPanel.setVisibility( View.GONE );
		webView.setVisibility( View.VISIBLE );
		String current = webView.getUrl();
		// The fallback runs in order: current URL, then startUrl if the current one is null or
		// blank, then the default origin if startUrl is null.
		loadUrl( current == null || current.trim().isEmpty() ? ( startUrl == null ? ServerConfig.defaultOrigin : startUrl ) : current );
	}

	public final void showError( String message ) {
		// The message must be non-null; a whitespace-only message is replaced by the default
		// connection hint.
		errorMessage.setText( message.trim().isEmpty() ? "Check your connection and try again." : message );
		if ( webView != null ) {
			webView.setVisibility( View.GONE );
		}

		errorPanel.setVisibility( View.VISIBLE );
	}

	public final int dpToPx( int value ) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 12 dp at density 2.75 gives
		// 33.0 + 0.5 = 33.5, which becomes 33.
		return (int) ( value * getResources().getDisplayMetrics().density + 0.5f );
	}

	public final void releaseWebView() {
		if ( webView == null ) {
			return;
		}

		try {
			// Loading stops, the page is blanked and the history is cleared before the view is
			// detached and destroyed.
			webView.stopLoading();
			webView.loadUrl( "about:blank" );
			webView.clearHistory();
			ViewGroup parent = (ViewGroup) webView.getParent();
			if ( parent != null ) {
				parent.removeView( webView );
			}

			webView.destroy();
		} catch ( RuntimeException ignored ) {
		} finally {
			// This runs even if a teardown call throws, so later calls always see a null WebView.
			webView = null;
		}
	}
}
