package org.renvaren.app.android.scripture.chapter;

import android.support.v4.app.DialogFragment;

import org.renvaren.app.android.common.components.ContentsView;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.lib.document.Project;

/**
 * Base of the app's dialogs: access to the project and the audio, and the dialog's content view.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected ScriptureApp getScriptureApp() {
        return (ScriptureApp) getActivity().getApplicationContext();
    }

    protected Project getProject() {
        return getScriptureApp().getProject();
    }

    protected AudioController getAudioController() {
        return getScriptureApp().getAudioController();
    }

    // While audio plays the text behind stays undimmed, so its highlighting can be followed
    protected boolean shouldDimBackground() {
        return getAudioController().getPlayState() != PlaybackState.PLAYING;
    }

    protected ContentsView createContentsView() {
        return new ContentsView(getActivity());
    }

    protected int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
