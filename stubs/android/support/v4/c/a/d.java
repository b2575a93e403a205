// Stand-in for the support library's ResourcesCompat (obfuscated as c.a.d; a = getDrawable).
package android.support.v4.c.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class d {
    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
