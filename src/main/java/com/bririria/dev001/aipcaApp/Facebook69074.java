/*
 * Hosts one WebView screen whose first page is a bundled asset chosen by an intent extra, the
 * restored back/forward state, or a start URL from a string resource. ChromeClient answers
 * storage-quota and geolocation prompts; a geolocation prompt that needs runtime permission is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult reports it. PageClient
 * sorts each link: special schemes go to other apps through intents, and other links either stay
 * in the view or, when externalLinksOnly is set, go to a browser. Page start and finish toggle
 * pageLoading and the refresh item's action view, and a failed load of the current page swaps in a
 * blank page and offers a retry dialog. Lifecycle callbacks pause and resume the WebView and
 * cookie syncing, and the resumed flag decides whether that dialog may be shown.
 */
package com.bririria.dev001.aipcaApp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Needed because the class calls CookieSyncManager, setLightTouchEnabled, setDatabasePath and
 * setPluginState, and overrides the String forms of onReceivedError and shouldOverrideUrlLoading.
 */
@SuppressWarnings("deprecation")
public class Facebook69074 extends AndromoActivity {

    /**
     * Assigned in onCreate from the layout view webView1.
     */
    WebView webView = null;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateRefreshItem and onPageFinished check it
     * before expanding or collapsing it.
     */
    MenuItem refreshItem = null;

    /**
     * -1 means the theme has not been resolved yet; onCreate asks ThemeUtils only while it still
     * holds -1.
     */
    int appTheme = -1;
    private int pendingCode = -1;
    /**
     * True from onResume until onPause; showConnectionErrorDialog builds its dialog only while
     * this is true.
     */
    private boolean resumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the expanded refresh item.
     */
    private boolean pageLoading = false;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult looks for.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * As the value stands, onCreate skips setGeolocationEnabled and ChromeClient denies every
     * geolocation prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a pending geolocation prompt while runtime permission is being asked for; cleared
     * after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Last URL reported by onPageStarted other than about:blank; refresh, the error check and the
     * retry button all use it.
     */
    private String currentUrl;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method or a failed call is ignored, and nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                //noinspection JavaReflectionMemberAccess
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Not available on this WebView
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Ignored
            }
        }
    }

    /**
     * Expands the refresh item's action view to mark a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook69074_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False keeps ordinary links inside the WebView. True sends every non-local link to a browser,
     * and it also turns off the sms branch, so sms links take that browser path as well.
     */
    private boolean externalLinksOnly = false;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appTheme == -1) {
            appTheme = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Facebook69074_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which throw if no instance has been created.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        PageClient pageClient = new PageClient();
        webView.setWebViewClient(pageClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView databases under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and per-WebView third-party cookies exist only from API 21 onward, so
        // older devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With built-in zoom on and display controls off, zooming works by pinch only, with no
        // on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are passed to any app that can view the URL with its MIME type; if no app
        // accepts it, the URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.bririria.dev001.aipcaApp.NAVIGATION_PAGE");
        }

        // A non-empty extra is appended straight onto the asset prefix with no separator added, so
        // the extra must carry its own leading slash. It takes priority over saved state, even
        // when the activity is recreated.
        if ((navigationPage != null) && !navigationPage.equals("")) {
            final String url = "file:///android_asset/Facebook69074".concat(navigationPage);
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Restores the back/forward list that onSaveInstanceState stored, rather than
                // loading the start URL again.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook69074_webview_content));
            }
        }

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The content banner is loaded here and loaded again in onDelayedAdLoad.
        AdHelper.loadBannerAd(this, contentAdLayout, AdConfig.Position.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after onPageStarted has already run, so the loading state is
        // applied here as well.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, contentAdLayout, AdConfig.Position.CONTENT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no history left (or no
        // WebView) does the key reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh the webView
            if (webView != null) {
                // Loading currentUrl instead of calling reload means that after an error has put
                // about:blank in the view, refresh asks for the failed page again. reload is used
                // only when no page has started yet.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog is built
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a parked geolocation prompt is handled here; any other result goes to
        // the superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean permissionsGranted = false;
            // Permission counts as granted only if there is at least one result and every result
            // is granted. An empty array, as in an interrupted request, counts as denied.
            if (grantResults.length > 0) {
                permissionsGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            }

            // Report the result to the WebView without retaining it
            geoCallback.invoke(geoOrigin, permissionsGranted, false);
            // Clearing both keeps a later result with code 1 from answering a prompt that has
            // already been answered.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView and cookie syncing, and marks the activity as able
        // to show dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView writes its back/forward list into the same bundle, and onCreate reads it
            // back when no navigation extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Inner class, so it reads and writes the activity's geolocation fields directly.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size; an estimate of 5 MB gives a quota of 10 MB,
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // If both permissions are already granted, the prompt is allowed without being
            // remembered (last argument false). Otherwise it is parked, and the permissions are
            // requested either directly or after a rationale dialog when the system says one
            // should be shown.
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69074.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69074.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // If we have permissions just return them
                    callback.invoke(origin, true, false);
                } else {
                    // We don't have permissions so display a message and request them if the user approves
                    geoCallback = callback;
                    geoOrigin = origin;
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Facebook69074.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            (ActivityCompat.shouldShowRequestPermissionRationale(Facebook69074.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        // Check if the user has already denied this permission in the past
                        String permissionRationale = getString(R.string.location_permission_request);
                        // OK starts the real permission request, whose result ends up in
                        // onRequestPermissionsResult; Cancel denies the parked prompt at once.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Allow button was pressed
                                        ActivityCompat.requestPermissions(Facebook69074.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Don't allow button was pressed
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside tap also denies the parked
                        // prompt, so the page is not left waiting.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dialog was cancelled
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69074.this);
                        builder.setMessage(permissionRationale)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);
                        builder.create().show();
                    } else {
                        // Request the permissions directly
                        ActivityCompat.requestPermissions(Facebook69074.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Inner class that decides how each link is handled; lastUrl starts empty and records the last
     * link it dealt with.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the link has been handled here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app links, tel, sms/smsto,
         * mailto, geo, market, vnd.youtube, then ordinary links.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links always return true; a failed open only shows a toast naming the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Facebook69074.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel link becomes a dial URI, is passed through UriFormatter.strip, and is
                // opened with ACTION_DIAL, which opens the dialer with the number filled in but
                // does not place the call.
                Uri dialUri = UriFormatter.strip(UriUtils.toDialUri(uri), 5432);
                launchIntentWithToast(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(UriFormatter.strip(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = UriFormatter.strip(uri, 5418);
                launchIntentWithToast(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriFormatter.strip(uri, 5418);
                launchIntentWithToast(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriFormatter.strip(uri, 5432);
                launchIntentWithToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriFormatter.strip(uri, 5383);
                launchIntentWithToast(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (!externalLinksOnly) {
                // This exact asset address loads in the view and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // If the last URL was one of our special links then we need to handle it before
                    // allowing the blank page to handle it
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        scheme = lastUri.getScheme();
                        if ("andromo".equals(scheme)
                                || "tel".equals(scheme)
                                || "mailto".equals(scheme)
                                || "geo".equals(scheme)
                                || "market".equals(scheme)
                                || "vnd.youtube".equals(scheme)
                                || "sms".equals(scheme)
                                || "smsto".equals(scheme)) {
                            handleUrlLoading(view, lastUri);
                            return true;
                        }
                    }
                    view.loadUrl(lastUrl);
                    return true;
                }
                // Ordinary links are recorded and loaded by the WebView itself.
                lastUrl = uriString;
                return false;
            } else {
                // externalLinksOnly path: local URIs stay in the view, and any other URI is
                // encoded and sent to a browser. A missing browser shows a toast but still returns
                // true.
                Uri encodedUri = null;
                String encodedUriString = null;
                try {
                    // Local pages stay in the WebView
                    if (UriUtils.isLocal(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // Try to encode the URL
                    encodedUri = UriFormatter.encode(uri);
                    encodedUriString = encodedUri.toString();

                    try {
                        IntentUtils.openInBrowser(view.getContext(), encodedUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = encodedUriString;

                    return true;
                } catch (Exception e) {
                    // Fall through and report the failure
                }

                // Reached only when an exception came out of the try. If encoding had already
                // succeeded, the encoded form is reported and recorded; otherwise the raw URI is.
                if (UriUtils.isLocal(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (encodedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(encodedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = encodedUriString;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriString;
                return true;
            }
        }

        /**
         * lastUrl is recorded before launching, so a following about:blank can dispatch this link
         * again. Any failure shows a toast and returns false, but handleUrlLoading ignores the
         * result and returns true.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same contract as startExternalIntent, except that an errorMessageId of 0 turns off the
         * failure toast.
         */
        private boolean launchIntentWithToast(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state begun in onPageStarted and flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // Just to be sure -- clear the history if we end up on a blank page
            if (url.equals("about:blank")) {
                // showConnectionErrorDialog loads about:blank; clearing the history there makes
                // canGoBack false, so the back key leaves instead of returning to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl still names the failed page for Retry and
            // refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback form. Both forms go through showConnectionErrorDialog, which reacts
            // only when the failing URL equals currentUrl.
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The API 23+ form can also fire for sub-resources; those URLs rarely equal
            // currentUrl, so they are normally ignored.
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone; release the WebView
            if (webView != null) {
                // Returning true tells the system the renderer loss is handled so the app process
                // is not killed. webView is null afterwards, which is why invokeWebViewMethod,
                // the back key, refresh and onSaveInstanceState check for null.
                webView.destroy();
                webView = null;
            }

            // Returned even when webView was already null.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request form on newer devices and the String form below both go through
            // handleUrlLoading.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl is set to it as given.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * Loads about:blank in place of the failed page. The dialog is built only while the
         * activity is resumed and not finishing. Retry loads currentUrl, which still names the
         * failed page because onPageStarted does not record about:blank.
         */
        private void showConnectionErrorDialog(final WebView view, String failedUrl) {
            // Only react when the page that failed is the current one
            if ((currentUrl != null) && currentUrl.equals(failedUrl)) {
                // Clear the displayed URL
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69074.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // User wants to retry
                                    if (currentUrl != null) {
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });
                    // Cancel only dismisses the dialog, leaving the blank page until refresh or
                    // navigation.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Just dismiss the dialog
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }
    }

}
