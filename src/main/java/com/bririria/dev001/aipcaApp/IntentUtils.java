package com.bririria.dev001.aipcaApp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class IntentUtils {
    /**
     * Throws ActivityNotFoundException when no browser takes the URL.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the screen of this app that the link names by its host, e.g. andromo://Facebook69074.
     * Returns false when the link names none.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String host = uri.getHost();
        if (host == null || host.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + host);
        try {
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(component));
        return true;
    }

    /**
     * "sms:555-1234?body=Hi" gives an ACTION_SENDTO for "sms:555-1234" with "Hi" as the sms_body
     * extra.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1 && parts[1].startsWith("body=")) {
            intent.putExtra("sms_body", parts[1].substring("body=".length()));
        }
        return intent;
    }
}
