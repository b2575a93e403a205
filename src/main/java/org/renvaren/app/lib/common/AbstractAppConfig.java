/*
 * Holds build and display settings for an app and derives names from them: package file names, and
 * titles with %name% placeholders filled in. buildApkName starts from the explicit package name,
 * or else from buildFileName, which tries the "default" entry of fontList, then the default name,
 * then "app". Audio resources are kept in a list and looked up by path through a cache keyed by
 * the exact path string given. Subclasses supply getRootConfig, which backs the audio source
 * lookup and the show-border preference.
 */
package org.renvaren.app.lib.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.CoverInfo;
import org.renvaren.app.lib.common.settings.ContentEntry;
import org.renvaren.app.lib.common.settings.FontConfig;
import org.renvaren.app.lib.common.settings.PageLayout;
import org.renvaren.app.lib.common.settings.PageText;
import org.renvaren.app.lib.common.settings.ResourceSpec;
import org.renvaren.app.lib.common.settings.StoragePreference;
import org.renvaren.app.lib.common.settings.TextEntries;

public abstract class AbstractAppConfig {
    private String defaultName = "";
    private String docPrefix = "";
    private String versionName;
    private String suffix = "";
    private boolean embedFonts;
    private String apkName = "";
    private String schemaVersion;
    private boolean strict = false;
    private boolean debug = false;
    private boolean cacheEnabled;
    private String locale = "";
    private TextEntries fontList = new TextEntries();
    private PageLayout pageLayout = new PageLayout();
    private int pageCount;
    private PageText settings = new PageText();
    private CoverInfo coverInfo = new CoverInfo();
    private boolean enabled = true;
    private List<ResourceSpec> audioFiles = new ArrayList<>();
    private Map<String, ResourceSpec> audioFileCache = new HashMap<>();
    private FontConfig fontConfig = null;
    private int scale = 1;
    private int dpi;
    private StoragePreference storageMode;

    /**
     * Version name and schema version start at "1.0" and the page count at one. Fonts are embedded
     * by default, so buildApkName adds the version to the name unless this is changed. Caching is
     * on, dpi starts at 9, and external storage is preferred.
     */
    public AbstractAppConfig() {
        setVersionName("1.0");
        setPageCount(1);
        setSchemaVersion("1.0");
        setEmbedFonts(true);
        setCacheEnabled(true);
        setDpi(9);
        setStorageMode(StoragePreference.PREFER_EXTERNAL);
    }

    /**
     * Only "armeabi-v7a" is shortened, to "arm"; any other value, such as "x86", passes through
     * unchanged. buildApkName calls this only with a non-empty ABI.
     */
    private String normalizeAbi(String abi) {
        return abi.equals("armeabi-v7a") ? "arm" : abi;
    }

    public abstract AppState getRootConfig();

    /**
     * A null spec gives null without touching the root config; otherwise the root config's audio
     * sources are searched by the spec's type code.
     */
    public ContentEntry findAudioSource(ResourceSpec spec) {
        return spec != null ? getRootConfig().getAudioSources().findEntry(spec.getTypeCode()) : null;
    }

    /**
     * findAudioFile answers from this cache before scanning the list, so paths it resolved earlier
     * keep returning the same spec until the cache is cleared.
     */
    protected void clearAudioFileCache() {
        audioFileCache.clear();
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public void setStorageMode(StoragePreference storageMode) {
        this.storageMode = storageMode;
    }

    public void setEmbedFonts(boolean embedFonts) {
        this.embedFonts = embedFonts;
    }

    /**
     * Returns the value stored under "default" in fontList, or "" when the list is empty.
     */
    public String getPrimaryFont() {
        return fontList.isEmpty() ? "" : fontList.getValue("default");
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Each %name% token is replaced by resolvePlaceholder(name). The lazy +? keeps "%a% and %b%"
     * as two tokens rather than one spanning both. quoteReplacement stops $ or \ in a value from
     * being read as a group reference. Example: "%version-name% build" with version "1.0" gives
     * "1.0 build". A lone % with no closing partner is left as is.
     */
    protected String expandPlaceholders(String text) {
        Pattern ptn = Pattern.compile("%(.+?)%");
        Matcher m = ptn.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            String replacement = resolvePlaceholder(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Only "app-name" (taken from getPrimaryFont) and "version-name" are recognized; any other
     * name yields "", so unknown tokens vanish from the expanded text.
     */
    protected String resolvePlaceholder(String placeholderName) {
        String replacement = "";
        if (placeholderName.equals("app-name"))
            replacement = getPrimaryFont();
        else if (placeholderName.equals("version-name"))
            replacement = getVersionName();
        return replacement;
    }

    public TextEntries getFontList() {
        return fontList;
    }

    public PageText getSettings() {
        return settings;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public CoverInfo getCoverInfo() {
        return coverInfo;
    }

    public void setDocPrefix(String docPrefix) {
        this.docPrefix = docPrefix;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    /**
     * Appends a new spec with only its primary path set; duplicates are not checked and the lookup
     * cache is left as it is.
     */
    public ResourceSpec addAudioFile(String path) {
        ResourceSpec spec = new ResourceSpec();
        spec.setPrimaryPath(path);
        audioFiles.add(spec);
        return spec;
    }

    /**
     * On a cache miss, the path is normalized and compared case-insensitively with each spec's
     * primary path, then its secondary path; the first match wins. Only hits are cached, so a path
     * that matches nothing is rescanned on every call. Keys are the raw paths, so "A/b" and "a/b"
     * are cached separately even when they resolve to the same spec.
     */
    public ResourceSpec findAudioFile(String path) {
        ResourceSpec spec = audioFileCache.get(path);
        if (spec == null) {
            String targetFolder = StringUtils.normalizePath(path);
            for (ResourceSpec resSpec : getAudioFiles()) {
                String ifolder = StringUtils.normalizePath(resSpec.getPrimaryPath());
                if (StringUtils.isNotEmpty(ifolder) && ifolder.equalsIgnoreCase(targetFolder)) {
                    spec = resSpec;
                    break;
                }
                ifolder = StringUtils.normalizePath(resSpec.getSecondaryPath());
                if (StringUtils.isNotEmpty(ifolder) && ifolder.equalsIgnoreCase(targetFolder)) {
                    spec = resSpec;
                    break;
                }
            }
            if (spec != null)
                audioFileCache.put(path, spec);
        }
        return spec;
    }

    public boolean isEmbedFonts() {
        return embedFonts;
    }

    public boolean isStrict() {
        return strict;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Created on first call, so this never returns null and later calls share the same instance.
     */
    public FontConfig getFontConfig() {
        if (fontConfig == null)
            fontConfig = new FontConfig();
        return fontConfig;
    }

    public List<ResourceSpec> getAudioFiles() {
        return audioFiles;
    }

    /**
     * Read from the root config's preferences on each call; nothing is stored here.
     */
    public boolean isShowBorder() {
        return getRootConfig().getPreferences().getBoolean("show-border");
    }

    public String getVersionName() {
        return versionName;
    }

    public String getApkName() {
        return apkName;
    }

    /**
     * Same as buildApkName with an empty ABI, so no ABI suffix is added.
     */
    public String getApkFileName() {
        return buildApkName("");
    }

    public boolean hasDefaultName() {
        return StringUtils.isNotEmpty(defaultName);
    }

    /**
     * The "default" font value has its spaces turned into underscores before sanitizing, e.g. "My
     * App" becomes "My_App". The extension is appended unless the chosen name already ends in it
     * (ignoring case), so "app" with "apk" gives "app.apk".
     */
    public String buildFileName(String defaultExt) {
        String filename;
        String primaryFont = getPrimaryFont();
        if (!StringUtils.isBlank(primaryFont)) {
            String fontName = primaryFont.replace(" ", "_");
            filename = StringUtils.sanitizeFileName(fontName);
        } else if (hasDefaultName()) {
            filename = getDefaultName();
        } else {
            filename = "app";
        }
        String ext = StringUtils.getFileExtension(filename);
        if (!ext.equalsIgnoreCase(defaultExt))
            filename += "." + defaultExt;
        return filename;
    }

    /**
     * The suffixes are added in a fixed order: version (when fonts are embedded), then ABI, then
     * .apk if the name lacks it. Example, with StringUtils stripping the extension: no apkName,
     * default font "Demo", version "1.0", ABI "armeabi-v7a" goes "Demo.apk", "Demo-1.0.apk",
     * "Demo-1.0-arm.apk".
     */
    public String buildApkName(String abi) {
        String fileName = getApkName();
        if (StringUtils.isEmpty(fileName))
            fileName = buildFileName("apk");
        if (isEmbedFonts()) {
            String baseName = StringUtils.removeFileExtension(fileName);
            fileName = baseName + "-" + getVersionName() + ".apk";
        }
        if (StringUtils.isNotEmpty(abi)) {
            String nabi = normalizeAbi(abi);
            String baseName = StringUtils.removeFileExtension(fileName);
            fileName = baseName + "-" + nabi + ".apk";
        }
        String ext = StringUtils.getFileExtension(fileName);
        if (!ext.equalsIgnoreCase("apk"))
            fileName += ".apk";
        return fileName;
    }

    /**
     * Expands placeholders in the page layout's title.
     */
    public String getLayoutTitle() {
        String title = getPageLayout().getTitle();
        return expandPlaceholders(title);
    }
}
