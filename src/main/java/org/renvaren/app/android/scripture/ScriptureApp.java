/*
 * Loads the project at start-up and serves objects shared by the screens. loadProject builds a
 * fresh Project and ScriptureComponents, parses the app definition into the project, then the
 * contents file it names, and publishes the project only if the definition parsed. Other services
 * are created on first request and kept; contents screen ids form a stack used from its end.
 */
package org.renvaren.app.android.scripture;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.AudioFolderLocator;
import org.renvaren.app.android.common.BaseApplication;
import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.StyleSource;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.TimingStore;
import org.renvaren.app.lib.bookxml.BookHandlerFactory;
import org.renvaren.app.lib.common.AbstractTextLoader;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandlerFactory;
import org.renvaren.app.lib.contents.ContentsParserFactory;
import org.renvaren.app.lib.document.Project;

/**
 * The Scripture app: loads the project from the app definition in the assets and holds
 * the services shared by the activity and its fragments.
 */
public class ScriptureApp extends BaseApplication {
    // The app definition in the assets (a file name without an extension means an encrypted, compressed asset)
    public static final String APP_DEFINITION_FILE = "appdef.xml";

    private ScriptureComponents components;
    private AudioController audioController;
    private TimingStore timingStore;
    private StyleSource styleSource;
    private ReaderJsInterfaceBuilder jsInterfaceBuilder;
    private List<String> contentsHistory = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        loadProject(APP_DEFINITION_FILE);
    }

    @Override
    public Project createApp() {
        return new Project();
    }

    // Reads the app definition (an asset), then the contents it names; the project is set only if the definition was read
    public void loadProject(String appDefinitionFile) {
        Project project = createApp();
        // Components must exist before parseAsset runs, since it takes its asset loader from them.
        components = new ScriptureComponents(this, project);
        // Cleared so the next getStyleSource builds one from the new project.
        styleSource = null;
        BookHandlerFactory bookFactory = new BookHandlerFactory();
        bookFactory.setProject(project);
        if (parseAsset(bookFactory, appDefinitionFile)) {
            String contentsFile = project.getContents().getName();
            // The contents file is optional: an empty name skips it, and a failed contents parse
            // does not stop the project being set.
            if (StringUtils.isNotEmpty(contentsFile)) {
                ContentsParserFactory contentsFactory = new ContentsParserFactory();
                contentsFactory.setContents(project.getContents());
                parseAsset(contentsFactory, contentsFile);
            }
            project.getRootConfig().setLoaded(FontManager.INSTANCE.initialize(this, project));
            setApp(project);
        } else {
            // With a failed definition getProject returns null until a later load succeeds.
            setApp(null);
        }
    }

    private boolean parseAsset(XmlHandlerFactory factory, String fileName) {
        AudioFolderLocator loader = components.getAudioFolderLocator();
        String text;
        // A name without an extension is read through loadText; other names come as plain text
        // from loadBuilder.
        if (AbstractTextLoader.hasNoExtension(fileName)) {
            text = loader.loadText(fileName);
        } else {
            StringBuilder builder = loader.loadBuilder(fileName, false);
            text = (builder != null ? builder.toString() : null);
        }
        boolean ok = false;
        if (text != null) {
            try {
                // The text is encoded as UTF-8 bytes for the parser; an IOException (an
                // unsupported encoding included) is logged and gives false, as does missing text,
                // while other exceptions propagate.
                factory.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
                ok = true;
            } catch (IOException e) {
                Log.e("ScriptureApp", "Failed to read " + fileName + ": " + e.getMessage());
            }
        }
        return ok;
    }

    public Project getProject() {
        return (Project) getApp();
    }

    public ScriptureComponents getComponents() {
        return components;
    }

    public AudioController getAudioController() {
        if (audioController == null) {
            audioController = new AudioController();
        }
        return audioController;
    }

    public TimingStore getTimingStore() {
        if (timingStore == null) {
            timingStore = new TimingStore(this);
        }
        return timingStore;
    }

    public StyleSource getStyleSource() {
        if (styleSource == null) {
            styleSource = new StyleSource(this, getProject());
        }
        return styleSource;
    }

    public ReaderJsInterfaceBuilder getJsInterfaceBuilder() {
        if (jsInterfaceBuilder == null) {
            jsInterfaceBuilder = new ReaderJsInterfaceBuilder();
        }
        return jsInterfaceBuilder;
    }

    // Contents screens left for another screen, most recent last
    public void pushContentsScreen(String screenId) {
        contentsHistory.add(screenId);
    }

    public String popContentsScreen() {
        // On an empty history this throws IndexOutOfBoundsException, so check hasContentsHistory
        // first.
        return contentsHistory.remove(contentsHistory.size() - 1);
    }

    public boolean hasContentsHistory() {
        return !contentsHistory.isEmpty();
    }
}
