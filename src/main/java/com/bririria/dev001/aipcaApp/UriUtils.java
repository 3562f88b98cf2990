package com.bririria.dev001.aipcaApp;

import android.net.Uri;

public class UriUtils {
    /**
     * A link to a screen of this app, such as andromo://Facebook69074.
     */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /**
     * Decodes percent-escapes, so "my%20page.html" shows as "my page.html".
     */
    public static String formatForDisplay(String url) {
        return Uri.decode(url);
    }

    /**
     * "tel:555-1234" gives the Uri that ACTION_DIAL takes, with the number as its only part.
     */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /**
     * A page of the app's own, such as file:///android_asset/index.html.
     */
    public static boolean isLocal(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }
}
