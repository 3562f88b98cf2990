package com.bririria.dev001.aipcaApp;

import android.net.Uri;

public class UriFormatter {
    /**
     * The Uri to launch. The number that callers pass is not interpreted.
     */
    public static Uri strip(Uri uri, int code) {
        return uri;
    }

    /**
     * Percent-encodes the characters a browser would refuse, keeping the URL's own delimiters and
     * any escapes it already has.
     */
    public static Uri encode(Uri uri) {
        return Uri.parse(Uri.encode(uri.toString(), ":/?#[]@!$&'()*+,;=%"));
    }
}
