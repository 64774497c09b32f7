/*
 * Answers the tracker's device queries from android.os.Build, fixed strings and the Context. i
 * classifies the device as SETTOP, TABLET, MOBILE or UNKNOWN. Build values are read on each call
 * and nothing is cached.
 */
package com.branovex.conviva;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;

import c.b.a.b.f_2;
import c.b.a.k;

import com.branovex.resources.BoolResources;
import com.branovex.utils.Logger;

class DeviceMetadata implements f_2 {
    private final Context context;

    DeviceMetadata(Context context) {
        this.context = context;
    }

    /**
     * Reads the isTablet boolean resource. A null context returns false before any lookup, and a
     * missing resource makes getBoolean throw, which i catches.
     */
    private static boolean isTabletDevice(Context context) {
        return context != null && context.getResources().getBoolean(BoolResources.isTablet);
    }

    @Override
    public String a() {
        return Build.MANUFACTURER;
    }

    @Override
    public String b() {
        return Build.BRAND;
    }

    @Override
    public String c() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String d() {
        return "4.2.35-SNAPSHOT";
    }

    @Override
    public String e() {
        return Build.MODEL;
    }

    @Override
    public String f() {
        return null;
    }

    @Override
    public String g() {
        return "BranoVex-SDK";
    }

    @Override
    public String h() {
        return Build.MODEL;
    }

    @Override
    @SuppressLint({"ObsoleteSdkInt"})
    public k.d_2 i() {
        // The UI mode is checked first, so a device in that mode is SETTOP even if its tablet
        // resource is true.
        if (Build.VERSION.SDK_INT >= 13 && this.context != null) {
            // This string is the value of Context.UI_MODE_SERVICE.
            UiModeManager modeManager = (UiModeManager) context.getSystemService("uimode");
            // Mode type 4 is a television
            if (modeManager != null && modeManager.getCurrentModeType() == 4) {
                return k.d_2.SETTOP;
            }
        }
        // A failed resource lookup is logged and falls through to UNKNOWN, which is also the
        // result for a null context.
        if (this.context != null) {
            try {
                return isTabletDevice(this.context) ? k.d_2.TABLET : k.d_2.MOBILE;
            } catch (Exception e) {
                Logger.error("AndroidMetadata", "Unable to check device type: " + e.getMessage(), e);
            }
        }
        return k.d_2.UNKNOWN;
    }

}
