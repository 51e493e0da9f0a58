package com.sytebex.plugins.essentials.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;

/**
 * What the device and this app are, read from the device when the object is built. Nothing is
 * cached between calls, so each getDeviceInfo reflects the current state.
 */
public class DeviceInfo {

    private final JSObject info = new JSObject();

    public DeviceInfo(Context context) throws PackageManager.NameNotFoundException {
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("brand", Build.BRAND);
        info.put("androidVersion", Build.VERSION.RELEASE);
        info.put("sdkVersion", Build.VERSION.SDK_INT);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.put("screenWidth", metrics.widthPixels);
        info.put("screenHeight", metrics.heightPixels);
        info.put("screenDensity", metrics.density);
        info.put("screenDensityDpi", metrics.densityDpi);

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        info.put("totalMemory", memoryInfo.totalMem);

        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.put("packageName", packageInfo.packageName);
        info.put("versionName", packageInfo.versionName);
        // versionCode is deprecated from Android 9, where the long version code replaces it.
        info.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
    }

    public JSObject toJSObject() {
        return info;
    }
}
