/*
 * Converts dp to pixels using a density cached by initialize, and reads status bar, action bar and
 * floating button sizes from resources, adjusting each for the platform level. It also reports
 * orientation and whether any display is on.
 */
package com.gallerex.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;

/**
 * Static pixel helpers. initialize must run before dpToPx, getBasePixels or getDisplayMetrics;
 * until then density is 0 and the metrics are null.
 */
public final class DisplayUtils {
    public static float density = 0;
    private static DisplayMetrics displayMetrics = null;

    public static void initialize(Context context) {
        Resources resources = context.getResources();
        displayMetrics = resources.getDisplayMetrics();
        density = displayMetrics.density;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 3 dp at
        // density 1.5 is 4.5, plus 0.5 is 5.0, giving 5; 10 dp is 15.5, giving 15.
        return (int) (dp * density + 0.5f);
    }

    public static float getBasePixels() {
        // 200 dp in pixels with the same half added but no cast, so density 2 yields 400.5.
        return 200.0f * density + 0.5f;
    }

    public static int getStatusBarHeight() {
        Context context = InviApplication.getContext();
        // getIdentifier returns 0 when the system dimension is not found, hence the fallback to 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }

    public static int getActionBarHeight() {
        Context context = InviApplication.getContext();
        int actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        // From Lollipop on, the status bar height is added, so the value spans both bars.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            actionBarHeight += getStatusBarHeight();
        }
        return actionBarHeight;
    }

    public static int getFabSize() {
        Context context = InviApplication.getContext();
        int size = context.getResources().getDimensionPixelSize(R.dimen.fab_size_normal);
        // Below Lollipop the margin size is added to the button size.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            size += context.getResources().getDimensionPixelSize(R.dimen.fab_margin_size);
        }
        return size;
    }

    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static boolean isScreenOn() {
        // From KitKat Watch on, the screen counts as on if any display's state is not STATE_OFF,
        // so an empty display list yields false; older levels use the PowerManager check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) InviApplication.getContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) InviApplication.getContext().getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            return pm.isScreenOn();
        }
    }
}
