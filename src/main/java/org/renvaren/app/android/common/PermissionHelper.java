/*
 * Checks and requests runtime permissions for one activity; before Android M every permission
 * counts as held, because permissions were granted at install.
 */
package org.renvaren.app.android.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper
{
    private Activity activity;

    public PermissionHelper(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The answer arrives through the activity's permission result callback, carrying the same
     * requestCode.
     */
    public void requestPermission(String permission, int requestCode)
    {
        String[] permissions = new String[] { permission };
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public boolean isPermissionRequired()
    {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public boolean hasPermission(String permission)
    {
        return !isPermissionRequired() || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
