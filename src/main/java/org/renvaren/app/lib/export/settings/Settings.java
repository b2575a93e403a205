/*
 * Holds the options for one export run: the project and document to read, the output format and
 * level, the phrase-splitting punctuation, and the spacing and split-rule defaults. TextExporter
 * reads the level, the split flags, the punctuation set and the project's text replacements from
 * it. Some answers are derived rather than stored: two formats force split output on, and the
 * replacement list comes from the project when one is set.
 */
package org.renvaren.app.lib.export.settings;

import java.util.List;

import org.renvaren.app.lib.common.settings.RegexReplacementList;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.layout.Layout;
import org.renvaren.app.lib.document.Level;
import org.renvaren.app.lib.document.Project;

public class Settings {
    
    private boolean verseNumbering = false;
    private boolean splitOutput = false;
    private Project project = null;
    private Layout layout = null;
    private Document document = null;
    private List<AudioChapter> paragraphs = null;
    private OutputFormat format = OutputFormat.NONE;
    private Level level = Level.PHRASE_LEVEL;
    private String phraseEndChars = "";
    private String languageCode = "eo";
    private String outputPrefix = "";
    private TaskMode taskMode = TaskMode.MULTIPLE_TASKS;
    private StorageLocation dataSource = StorageLocation.APP_DATA;
    private String suffix = "";
    
    private Spacing primarySpacing = new Spacing();
    private Spacing secondarySpacing = new Spacing();
    private Spacing beforeSpacing = new Spacing();
    private Spacing afterSpacing = new Spacing();
    private SplitRule splitRule;
    private double splitPercent;
    
    /**
     * Both main spacings start in auto-detect mode, and the secondary one has each value halved
     * (3/6/3 against 6/12/6). The before and after spacings stay off, and the split rule starts as
     * PERCENT_50 at 50.0.
     */
    public Settings() {
        primarySpacing.setMode(SpacingMode.AUTO_DETECT);
        primarySpacing.setPrimary(6.0);
        primarySpacing.setSecondary(12.0);
        primarySpacing.setTertiary(6.0);
        secondarySpacing.setMode(SpacingMode.AUTO_DETECT);
        secondarySpacing.setPrimary(3.0);
        secondarySpacing.setSecondary(6.0);
        secondarySpacing.setTertiary(3.0);
        beforeSpacing.setMode(SpacingMode.NONE);
        afterSpacing.setMode(SpacingMode.NONE);
        splitRule = SplitRule.PERCENT_50;
        splitPercent = 50.0;
    }
    
    public void setPhraseEndChars(String phraseEndChars) {
        // punctuation marks used to split lines
        this.phraseEndChars = (phraseEndChars != null) ? phraseEndChars : "";
    }

    public void setProject(Project project) {
        this.project = project;
    }
    
    public void setDocument(Document document) {
        this.document = document;
    }
    
    public void setVerseNumbering(boolean verseNumbering) {
        this.verseNumbering = verseNumbering;
    }

    public boolean isVerseNumbering() {
        return verseNumbering;
    }

    public void setSplitOutput(boolean splitOutput) {
        this.splitOutput = splitOutput;
        
    }
    public boolean isSplitOutput() {
        
        // TAB and AENEAS output always count as split, whatever setSplitOutput stored. For
        // example, CSV with the flag false gives false, while TAB with the flag false gives true.
        return this.splitOutput || this.format == OutputFormat.TAB || this.format == OutputFormat.AENEAS;
    }

    public Level getLevel() {
        return level;
    }
    
    public String getPhraseEndChars() {
        return phraseEndChars;
    }
    
    public RegexReplacementList getProjectTransform() {
        // Null when no project is set; otherwise the sync changes from the project's root config.
        return (this.project != null) ? this.project.getRootConfig().getSyncChanges() : null;
    }

    public boolean isAeneasFormat() {
        return this.format == OutputFormat.AENEAS;
    }
}
