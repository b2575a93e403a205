package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Shares text through the system's chooser, or straight to the target app (a package name) when one is given and installed.
 */
public class ShareDialog {
    private Activity activity;
    private String target;

    public ShareDialog(Activity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    public void show(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // With no target, or when the target app cannot take the intent, the system chooser is
        // shown under the given title.
        if (!TextUtils.isEmpty(target)) {
            intent.setPackage(target);
            try {
                activity.startActivity(intent);
                // Return here so the chooser is not opened as well.
                return;
            } catch (ActivityNotFoundException e) {
                intent.setPackage(null);     // the target app is not installed: the user picks another
            }
        }
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
