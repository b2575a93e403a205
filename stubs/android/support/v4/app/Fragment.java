// Stand-in for the support library's Fragment: Android's own android.app.Fragment does the work.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
