/*
 * Helpers that check whether the system location service is on and send the user to its settings
 * screen.
 */
package cn.zenmerel.ch9140lib.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class Location {
    /**
     * 检查位置服务是否已启用
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is treated as location disabled.
        if (locationManager == null) {
            return false;
        }
        return locationManager.isLocationEnabled();
    }

    /**
     * 跳转到系统位置服务设置界面
     */
    public static void requestLocationService(Context context) {
        // Returns at once; callers recheck with isLocationEnable afterwards.
        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

}
