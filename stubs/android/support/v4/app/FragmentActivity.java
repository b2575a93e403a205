// Stand-in for the support library's FragmentActivity: any Activity hosts android.app fragments.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
