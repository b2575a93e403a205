package org.renvaren.app.android.scripture.audio;

import java.io.BufferedReader;
import java.io.IOException;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.common.settings.LanguageList;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Phrase;
import org.renvaren.app.lib.document.PhraseList;
import org.renvaren.app.lib.document.Project;

// Reads timing files into the phrases of audio chapters
public class TimingStore {
    private ScriptureApp app;

    public TimingStore(ScriptureApp app) {
        this.app = app;
    }

    // The app definition's own text for an audio file missing from the audio folder ("%filename%" stands for the file)
    public String getFileNotFoundMessage() {
        Project project = app.getProject();
        LanguageList texts = project != null ? project.getRootConfig().getTranslations() : null;
        // Returns null when there is no project or no translations.
        return texts != null ? texts.getText(texts.getDefaultLanguage(), "Audio_File_Not_Found") : null;
    }

    // Audacity labels: "start<TAB>end<TAB>id" (or "start<TAB>id"), times in seconds; "\" lines hold frequencies
    public void load(AudioChapter audio, BufferedReader reader) throws IOException {
        PhraseList phrases = audio.getPhrases();
        // The list is cleared, so loading again replaces the phrases rather than adding to them.
        phrases.clear();
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t");
            // Lines with fewer than two fields, and lines starting with "\", are skipped.
            if (fields.length >= 2 && !line.startsWith("\\")) {
                int start = toMilliseconds(fields[0]);
                // For example, "1.5<TAB>3.25<TAB>v1" gives start 1500, end 3250 and id "v1".
                // "1.5<TAB>v1" ends at its own start.
                int end = fields.length > 2 ? toMilliseconds(fields[1]) : start;
                phrases.add(new Phrase(fields[fields.length - 1].trim(), start, end));
            }
        }
        // a phrase without its own end runs to the start of the next one
        for (int i = 0; i < phrases.size() - 1; i++) {
            if (phrases.get(i).getDuration() <= 0) {
                phrases.get(i).setEnd(phrases.get(i + 1).getOffset());
            }
        }
    }

    private int toMilliseconds(String seconds) {
        try {
            // A decimal comma is accepted ("1,5" gives 1500). Unreadable text gives 0.
            return (int) Math.round(Double.parseDouble(seconds.trim().replace(',', '.')) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
