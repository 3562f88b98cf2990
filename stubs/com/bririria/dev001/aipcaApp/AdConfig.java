/*
 * Stand-in for the ad network's configuration, which is not rebuilt here: only the banner
 * position that the app names.
 */
package com.bririria.dev001.aipcaApp;

public class AdConfig {
    public enum Position {
        CONTENT
    }
}
