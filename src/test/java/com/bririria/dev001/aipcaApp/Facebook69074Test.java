/*
 * Drives the Facebook69074 screen under Robolectric and checks it from outside. Each test launches
 * it through the package's launch intent. It then calls the WebViewClient, WebChromeClient and
 * DownloadListener that the activity installed on its WebView, and reads back what was loaded,
 * which activities were started, and which toasts and dialogs appeared. Started activities are
 * taken from the application shadow's queue with getNextStartedActivity, so each check consumes
 * exactly one entry, in the order the activity started them.
 */
package com.bririria.dev001.aipcaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Facebook69074Test {
    /**
     * The test application: source of string resources and the package manager, and, through its
     * shadow, of the queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the launcher activity as Android does, with the extras given.
     */
    private ActivityController<Facebook69074> launch(Intent extras) {
        // This resolves to the activity the manifest marks as launcher; if the manifest declared
        // none, the result would be null and putExtras would throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras are merged into the launch intent, so an empty Intent leaves it unchanged.
        intent.putExtras(extras);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        ActivityController<Facebook69074> controller = Robolectric.buildActivity(Facebook69074.class, intent).setup();
        // Runs work posted to the main looper during startup, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Facebook69074 launch() {
        return launch(new Intent()).get();
    }

    /**
     * The shadow exposes what the WebView recorded: the last loaded URL, the installed clients and
     * listener, and a history the test can push entries into.
     */
    private static ShadowWebView web(Facebook69074 activity) {
        return shadowOf(activity.webView);
    }

    @Test
    public void launchShowsTitleAndLoadsSite() {
        Facebook69074 activity = launch();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(app.getString(R.string.Facebook69074_activity_title), actionBar.getTitle());
        // The screen has no parent, so Up is not shown.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The start page is the string resource itself, loaded unchanged.
        assertEquals(app.getString(R.string.Facebook69074_webview_content), web(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void navigationPageLoadsLocalPage() {
        Intent extras = new Intent();
        extras.putExtra("com.bririria.dev001.aipcaApp.NAVIGATION_PAGE", "/about.html");

        Facebook69074 activity = launch(extras).get();

        assertEquals("file:///android_asset/Facebook69074/about.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void recreateRestoresHistory() {
        ActivityController<Facebook69074> controller = launch(new Intent());
        web(controller.get()).pushEntryToHistory("https://example.org/one");
        web(controller.get()).pushEntryToHistory("https://example.org/two");

        // recreate destroys the activity and builds a new one from the saved state, so
        // controller.get() now returns a different instance and webView is read from it again.
        controller.recreate();

        WebView webView = controller.get().webView;
        assertEquals("https://example.org/two", webView.getUrl());
        // Both pushed entries must survive the recreate, with "two" still current.
        assertEquals(2, webView.copyBackForwardList().getSize());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloads() {
        Facebook69074 activity = launch();
        WebViewClient client = web(activity).getWebViewClient();

        // While a page is loading, the refresh item's action view is expanded as a progress
        // indicator; it collapses when the page finishes.
        client.onPageStarted(activity.webView, "https://example.org/page", null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        client.onPageFinished(activity.webView, "https://example.org/page");
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // clickMenuItem returns true only if the activity handled the item; the reload then
        // targets the page last reported as started.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals("https://example.org/page", web(activity).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        Facebook69074 activity = launch();
        web(activity).pushEntryToHistory("https://example.org/one");
        web(activity).pushEntryToHistory("https://example.org/two");

        // With two entries, the first Back steps from "two" to "one" and keeps the screen open;
        // the second Back has nothing left to go back to and finishes the activity.
        pressBack(activity);
        assertEquals("https://example.org/one", activity.webView.getUrl());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());

        Facebook69074 gone = launch();
        // A null detail is passed to onRenderProcessGone, and Back still closes this second screen
        // afterwards.
        web(gone).getWebViewClient().onRenderProcessGone(gone.webView, null);
        pressBack(gone);
        assertTrue(gone.isFinishing());
    }

    private static void pressBack(Facebook69074 activity) {
        // Both halves are sent because the framework starts tracking Back on key down and acts
        // only on the matching key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void specialLinksGoToTheirApps() {
        Facebook69074 activity = launch();
        WebViewClient client = web(activity).getWebViewClient();
        // Columns: the link tapped, the intent action expected, and the expected data. For
        // "sms:5551234?body=Hi", the query is dropped from the data, leaving "sms:5551234", and
        // the body travels as an extra.
        String[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL, "tel:5551234"},
                {"sms:5551234?body=Hi", Intent.ACTION_SENDTO, "sms:5551234"},
                {"smsto:5551234", Intent.ACTION_SENDTO, "smsto:5551234"},
                {"mailto:someone@example.org", Intent.ACTION_VIEW, "mailto:someone@example.org"},
                {"geo:51.5,-0.1", Intent.ACTION_VIEW, "geo:51.5,-0.1"},
                {"market://details?id=org.example", Intent.ACTION_VIEW, "market://details?id=org.example"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"}};

        for (String[] link : links) {
            // A true return means the WebView does not load the link itself.
            assertTrue(link[0], client.shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
        // The SMS body goes with the message.
        client.shouldOverrideUrlLoading(activity.webView, "sms:5551234?body=Hi");
        assertEquals("Hi", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
        // A blank page right after a special link replays that link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void appLinkOpensItsScreenAndWebLinkStays() {
        Facebook69074 activity = launch();
        WebViewClient client = web(activity).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "andromo://Facebook69074"));
        assertEquals(Facebook69074.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // An https link returns false, so the WebView loads it and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/next"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A blank page after a web link loads that link again.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("https://example.org/next", web(activity).getLastLoadedUrl());
    }

    @Test
    public void linksNoAppTakesShowTheirMessage() {
        Facebook69074 activity = launch();
        WebViewClient client = web(activity).getWebViewClient();
        // From here on, startActivity throws ActivityNotFoundException for any intent that no
        // installed activity resolves, so every link below fails to open.
        shadowOf(app).checkActivities(true);
        // Columns: the link, and the toast text the activity must show when nothing can open it;
        // the last row's message is formatted with the failing URL.
        String[][] links = {
                {"tel:5551234", app.getString(R.string.dialer_not_available)},
                {"sms:5551234", app.getString(R.string.no_app_found_to_open_url)},
                {"mailto:someone@example.org", app.getString(R.string.no_email_clients_configured)},
                {"geo:51.5,-0.1", app.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=org.example", app.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc123", app.getString(R.string.no_app_found_to_open_url)},
                {"andromo://NoSuchScreen", app.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen")}};

        for (String[] link : links) {
            // Clears earlier toasts, so the latest toast belongs to this link alone.
            ShadowToast.reset();
            assertTrue(link[0], client.shouldOverrideUrlLoading(activity.webView, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadIsHandedToViewerWithItsType() {
        Facebook69074 activity = launch();

        // Arguments are URL, user agent, content disposition (empty here), MIME type and content
        // length.
        web(activity).getDownloadListener().onDownloadStart("https://example.org/song.mp3", "agent", "", "audio/mpeg", 100);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/song.mp3", started.getDataString());
        // The MIME type from the download is set on the intent along with its data.
        assertEquals("audio/mpeg", started.getType());
    }

    @Test
    public void loadErrorBlanksPageAndRetryLoadsItAgain() {
        Facebook69074 activity = launch();
        WebViewClient client = web(activity).getWebViewClient();
        // Reports the page as started first, so the activity has a URL to retry.
        client.onPageStarted(activity.webView, "https://example.org/page", null);

        // The four-argument error callback makes the activity blank the page and open a retry
        // dialog.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/page");

        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/page", web(activity).getLastLoadedUrl());
    }

    @Test
    public void geolocationIsDenied() {
        Facebook69074 activity = launch();
        List<Boolean> answers = new ArrayList<>();

        // The callback records only the allow flag of each answer.
        web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                (origin, allow, retain) -> answers.add(allow));

        // Exactly one answer is expected, and it must be a refusal.
        assertEquals(1, answers.size());
        assertFalse(answers.get(0));
    }
}
