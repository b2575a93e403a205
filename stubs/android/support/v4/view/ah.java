// Stand-in for the support library's ViewCompat (obfuscated as ah; d = setLayoutDirection).
package android.support.v4.view;

import android.view.View;

public class ah {
    public static void d(View view, int layoutDirection) {
        view.setLayoutDirection(layoutDirection);
    }
}
