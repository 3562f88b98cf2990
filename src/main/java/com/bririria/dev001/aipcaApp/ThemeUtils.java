package com.bririria.dev001.aipcaApp;

import android.content.Context;

public class ThemeUtils {
    /**
     * The theme the app runs with, as its manifest gives it.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
