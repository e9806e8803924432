/*
 * Lists the coarse and fine location permissions as a new array on every call, so callers can
 * modify it without affecting other calls.
 */
package app.print2;

public class PermissionList {
    public static String[] getLocationPermissions() {
        return new String[]{
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        };
    }
}
