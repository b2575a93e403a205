// Stand-in for the support library's DialogFragment: Android's own android.app.DialogFragment does the work.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
