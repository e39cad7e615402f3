/*
 * Stand-in for Material Components' DynamicColors (com.google.android.material:material), not the
 * library itself. Every version of Material Components served to this build carries resources with
 * <macro>, which only aapt2 compiles, and this machine has Debian's aapt, so the library cannot be
 * built here. This holds the one member the app calls. Its theme overlays are Material's resources,
 * which are missing here, so it behaves as the library does on a device without dynamic colours:
 * it applies nothing.
 */
package com.google.android.material.color;

import android.app.Application;

public final class DynamicColors {

    private DynamicColors() {}

    /** Applies wallpaper colours to every Activity where the device offers them; never here. */
    public static void applyToActivitiesIfAvailable(Application application) {
    }
}
