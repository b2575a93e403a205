/*
 * Finds audio files and storage folders on the device, and reads app asset text for the shared
 * loader base. Folder settings from the app config pass through resolveFolder. It keeps absolute
 * paths and turns bare names into a storage path via findStorageFolder. findAudioFile searches the
 * folder list that findFoldersWithAudio built, when one exists, or else searches every storage
 * volume recursively. The list of storage volumes is fetched once and cached. Recently used
 * folders are kept most-recent-first in memory and persisted to a private file, and asset and file
 * I/O failures are stored for getErrorMessage rather than thrown.
 */
package org.renvaren.app.android.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.renvaren.app.android.common.util.FileUtils;
import org.renvaren.app.android.common.util.StorageFolder;
import org.renvaren.app.android.common.util.StorageLocator;
import org.renvaren.app.android.common.util.StringCipher;
import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.AbstractTextLoader;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.LayoutOptions;
import org.renvaren.app.lib.common.settings.PageLayout;

public class AudioFolderLocator extends AbstractTextLoader {

    private Context context;
    private AbstractAppConfig app;
    /**
     * Storage volumes, null until getStorageFolders first fills them, then reused for every later
     * search.
     */
    private List<StorageFolder> storageFolders;
    /**
     * Folder paths with the most recently used first; loaded from and saved to the private
     * audio-folders file.
     */
    private List<String> recentFolders;
    /**
     * Folders found to contain audio; stays null unless findFoldersWithAudio got a list, and while
     * null findAudioFile searches all storage instead.
     */
    private List<String> searchFolders;
    /**
     * Text of the last I/O failure; each failure overwrites it and a later success does not clear
     * it.
     */
    private String errorMessage;
    /**
     * Number of folders the saved file already holds, used by saveUsedFolders to skip writing when
     * nothing was added.
     */
    private int savedFolderCount = 0;

    public AudioFolderLocator(Context context, AbstractAppConfig app) {
        this.context = context;
        this.app = app;
        storageFolders = null;
        recentFolders = new ArrayList<>();
        searchFolders = null;
    }

    /**
     * Returns false when there is no active network, otherwise whether that network is connected
     * or connecting.
     */
    public static boolean isNetworkAvailable(Activity activity)
    {
        ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Depth-first search: checks dirPath itself first, then each subdirectory in listed order, and
     * returns the first match or null. For example, with the file only in A/B, a call on A looks
     * in A, then recurses into A/B and returns A/B/fileName.
     */
    private String findFileRecursive(String dirPath, String fileName)
    {
        String path = FileUtils.combinePath(dirPath, fileName);
        if (!FileUtils.isFile(path))
            path = null;
        if (path == null)
        {
            List<String> subfolders = FileUtils.listSubdirectories(dirPath);
            // A null listing ends this branch, so the method returns null for this directory.
            if (subfolders != null)
            {
                for (String subfolder : subfolders)
                {
                    path = findFileRecursive(FileUtils.combinePath(dirPath, subfolder), fileName);
                    if (path != null)
                    {
                        break;
                    }
                }
            }
        }
        return path;
    }

    /**
     * Tries each storage volume in order and returns the first match, so a file present on two
     * volumes resolves to the earlier one.
     */
    private String findInAllFolders(String fileName)
    {
        String path = null;
        List<StorageFolder> storageFolders = getStorageFolders();
        for (StorageFolder folder : storageFolders)
        {
            String folderPath = folder.getPath();
            path = findFileRecursive(folderPath, fileName);
            if (path != null)
            {
                break;
            }
        }
        return path;
    }

    /**
     * Picks the writable volume with the greatest total space, and on a tie keeps the earlier one.
     * It returns null if no writable volume reports more than zero.
     */
    private StorageFolder findLargestStorage()
    {
        StorageFolder largestFolder = null;
        long largestSpace = 0;
        List<StorageFolder> storageFolders = getStorageFolders();
        for (StorageFolder folder : storageFolders)
        {
            if (!folder.isReadOnly() && folder.getTotalSpace() > largestSpace)
            {
                largestSpace = folder.getTotalSpace();
                largestFolder = folder;
            }
        }
        return largestFolder;
    }

    /**
     * Returns an empty string rather than null when the files directory is unavailable.
     */
    private String getAudioFoldersFilePath()
    {
        String path = getFilesDirPath();
        return (path != null) ? FileUtils.combinePath(path, "audio-folders") : "";
    }

    /**
     * Builds a writable path for folderName but does not create the folder. On KitKat and later,
     * primary external storage is used directly, so the two searches below run only on older
     * versions. Those searches look first for an existing folderName directory on any volume, then
     * fall back to the largest writable volume. If a test file cannot be created in the chosen
     * path, primary external storage is used instead.
     */
    public String findStorageFolder(String folderName)
    {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            File file = Environment.getExternalStorageDirectory();
            path = FileUtils.combinePath(file.getPath(), folderName);
        }
        if (path == null)
        {
            for (StorageFolder folder : getStorageFolders())
            {
                String audioDir = FileUtils.combinePath(folder.getPath(), folderName);
                if (FileUtils.isDirectory(audioDir))
                {
                    path = audioDir;
                    break;
                }
            }
        }
        if (path == null)
        {
            StorageFolder folder = findLargestStorage();
            if (folder != null)
            {
                path = FileUtils.combinePath(folder.getPath(), folderName);
            }
        }
        if (path != null)
        {
            // Probes whether the folder is writable by trying to create test.tmp inside it.
            if (!FileUtils.canCreateFile(FileUtils.combinePath(path, "test.tmp")))
            {
                File file = Environment.getExternalStorageDirectory();
                path = FileUtils.combinePath(file.getPath(), folderName);
            }
        }
        return path;
    }

    /**
     * Looks only directly inside each folder, not in subfolders, and skips entries that are not
     * directories; the first folder in iteration order that holds the file wins.
     */
    public String findFileInFolders(String fileName, Collection<String> folders)
    {
        String path = null;
        for (String folderPath : folders)
        {
            if (FileUtils.isDirectory(folderPath))
            {
                Log.i("Audio", "Looking in folder: " + folderPath);
                path = FileUtils.combinePath(folderPath, fileName);
                if (!FileUtils.isFile(path))
                    path = null;
                if (path != null)
                    break;
            }
        }
        return path;
    }

    /**
     * Lists storage volumes once; later calls return the same list even if volumes are mounted or
     * removed meanwhile.
     */
    public List<StorageFolder> getStorageFolders()
    {
        if (storageFolders == null)
        {
            storageFolders = StorageLocator.listStorageFolders();
        }
        return storageFolders;
    }

    /**
     * Reads a text asset as lines, keeping each line of a plain asset. An encrypted asset is
     * treated as one cipher text: only the last line read is kept, then it is transformed by the
     * cipher and split on newline characters. On an I/O error it returns null and sets
     * errorMessage.
     */
    @Override
    public List<String> loadLines(String assetPath, boolean isEncrypted) {
        List<String> lines = null;
        String hlLine = null;
        StringCipher cipher = new StringCipher("MJmsLtinlyaomd");
        try (InputStream in = context.getAssets().open(assetPath)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            if (!isEncrypted)
                lines = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                if (isEncrypted) {
                    hlLine = line;
                }
                else {
                    lines.add(line);
                }
            }
            if (isEncrypted) {
                hlLine = cipher.transform(hlLine);
                lines = StringUtils.split(hlLine, '\n');
            }
        }
        catch (IOException e) {
            errorMessage = "Could not open file: " + assetPath;
            Log.e("Assets", errorMessage);
        }
        return lines;
    }

    /**
     * Passes the config's folder setting through the same cipher as the asset loaders and stores
     * the result back in place, so each call transforms the current value again.
     */
    public void encodeFolderSetting(AbstractAppConfig app)
    {
        StringCipher cipher = new StringCipher("MJmsLtinlyaomd");
        String encoded = cipher.transform(app.getRootConfig().getMetadata().getFolderSetting());
        app.getRootConfig().getMetadata().setFolderSetting(encoded);
    }

    /**
     * Writes the text with the platform default charset, replacing any existing file; on any
     * exception it records the error and returns false.
     */
    public boolean writeTextFile(String filePath, String text) {

        boolean successful = false;
        try (FileOutputStream fs = new FileOutputStream(new File(filePath))) {
            fs.write(text.getBytes());
            successful = true;
        }
        catch (Exception ex) {
            errorMessage = "Could not write to file: " + filePath + ". " + ex.getMessage();
            Log.e("Annotations", errorMessage);
        }
        return successful;
        
    }


    /**
     * Reads the whole asset through the base class's readCompressedText; returns null if the asset
     * cannot be opened or read.
     */
    @Override
    public String loadText(String assetPath) {
        String contents = null;
        try (InputStream in = context.getAssets().open(assetPath)) {
            contents = readCompressedText(in);
        }
        catch (IOException e) {
            errorMessage = "Could not open file: " + assetPath;
            Log.e("Assets", errorMessage);
        }
        return contents;
    }

    /**
     * Works like loadLines, but appends each plain line followed by a newline, and for an
     * encrypted asset appends only the transformed last line. The builder is created once the
     * asset is open: a failure to open returns null, while a read error part-way returns what was
     * read so far.
     */
    @Override
    public StringBuilder loadBuilder(String assetPath, boolean isEncrypted) {
        StringBuilder builder = null;
        String hlLine = null;
        StringCipher cipher = new StringCipher("MJmsLtinlyaomd");
        try (InputStream in = context.getAssets().open(assetPath)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                if (isEncrypted) {
                    hlLine = line;
                }
                else {
                    builder.append(line);
                    builder.append("\n");
                }
            }
            if (isEncrypted) {
                hlLine = cipher.transform(hlLine);
                builder.append(hlLine);
            }
        }
        catch (IOException e) {
            errorMessage = "Could not open file: " + assetPath;
            Log.e("Assets", errorMessage);
        }
        return builder;
    }

    // A folder setting is an absolute path, or the name of a folder on the device's storage
    private String resolveFolder(String folder)
    {
        // Empty settings and absolute paths pass through unchanged; any other value is treated as
        // a folder name, so Audio becomes the Audio path that findStorageFolder picks.
        if (StringUtils.isEmpty(folder) || folder.startsWith("/"))
        {
            return folder;
        }
        return findStorageFolder(folder);
    }

    /**
     * Resolves the page layout's folder setting in place, and only when that layout is enabled.
     */
    public void applyDefaultAudioFolder()
    {
        PageLayout layout = app.getPageLayout();
        if (layout.isEnabled())
        {
            layout.setFolder(resolveFolder(layout.getFolder()));
        }
    }

    /**
     * Uses the audio folder list when findFoldersWithAudio has built one, with a lookup directly
     * inside each folder; otherwise it runs a recursive search over all storage volumes.
     */
    public String findAudioFile(String relPath)
    {
        String path;
        if (searchFolders != null)
        {
            Log.i("Audio", "Looking in all audio folders");
            path = findFileInFolders(relPath, searchFolders);
        }
        else
        {
            Log.i("Audio", "Looking in all folders");
            path = findInAllFolders(relPath);
        }
        return path;
    }

    /**
     * Same as applyDefaultAudioFolder, applied to the root config's layout options.
     */
    public void applyCurrentAudioFolder()
    {
        LayoutOptions layoutOptions = app.getRootConfig().getLayoutOptions();
        if (layoutOptions.isEnabled())
        {
            layoutOptions.setFolder(resolveFolder(layoutOptions.getFolder()));
        }
    }

    /**
     * Unlike the two apply methods, resolves the setting whatever its enabled flag, and returns
     * the resolved value.
     */
    public String resolveSettingFolder()
    {
        LayoutOptions settings = app.getRootConfig().getSettings();
        String folder = resolveFolder(settings.getFolder());
        settings.setFolder(folder);
        return folder;
    }

    /**
     * Moves path to the front. If path is already first, nothing changes; otherwise any existing
     * copy is removed before inserting at index 0, so [A, B, C] with C becomes [C, A, B].
     */
    public void recordFolderUsed(String path)
    {
        if (recentFolders.size() == 0)
        {
            recentFolders.add(path);
        }
        else if (!recentFolders.get(0).equals(path))
        {
            recentFolders.remove(path);
            recentFolders.add(0, path);
        }
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Returns the live list, so a caller's changes affect what saveUsedFolders writes.
     */
    public List<String> getUsedFolders()
    {
        return recentFolders;
    }

    /**
     * Rewrites the whole file with one path per line, through openFileOutput, which puts it in the
     * files directory where loadUsedFolders reads. It writes only when the list has more entries
     * than were last loaded or saved, so a reorder alone is not written. Write failures are
     * ignored and leave savedFolderCount unchanged, so a later call tries again.
     */
    public void saveUsedFolders()
    {
        int count = recentFolders.size();
        if (count > savedFolderCount)
        {
            try (FileOutputStream fs = context.openFileOutput("audio-folders", Context.MODE_PRIVATE))
            {
                for (String path : recentFolders)
                {
                    fs.write((path + "\n").getBytes());
                }
                savedFolderCount = recentFolders.size();
                Log.i("Audio", "Saved used audio folders: " + Integer.toString(savedFolderCount));
            }
            catch (Exception e)
            { }
        }
    }

    /**
     * Appends saved paths to the current list without checking for duplicates and skips blank
     * lines. A read error keeps whatever was read so far, and the count of folders then held is
     * recorded as already saved.
     */
    public void loadUsedFolders()
    {
        String filePath = getAudioFoldersFilePath();
        if (FileUtils.isFile(filePath))
        {
            try (InputStream in = new FileInputStream (filePath))
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String path;
                while ((path = reader.readLine()) != null) {
                    if (StringUtils.isNotEmpty(path))
                    {
                        recentFolders.add(path);
                    }
                }
            }
            catch (IOException e)
            { }
            savedFolderCount = recentFolders.size();
            Log.i("Audio", "Loaded used audio folders: " + Integer.toString(savedFolderCount));
        }
    }

    /**
     * Null when the context reports no files directory.
     */
    public String getFilesDirPath()
    {
        String path = null;
        File filesDir = context.getFilesDir();
        if (filesDir != null)
        {
            path = filesDir.getPath();
        }
        return path;
    }

    /**
     * Scans only when the app's preferences contain the audio-search-all key, and only while
     * searchFolders is still null, so a null scan result lets the next call scan again.
     */
    public void findFoldersWithAudio()
    {
        if (app.getRootConfig().getPreferences().containsKey("audio-search-all"))
        {
            // searches storage for folders containing audio
            if (searchFolders == null)
            {
                searchFolders = StorageLocator.listFoldersWithAudio();
                if (searchFolders != null)
                {
                    Log.i("Audio", "Found folders containing audio: " + Integer.toString(searchFolders.size()));
                }
            }
        }
    }
}
