/*
 * Reads text from files and streams. Plain UTF-8 files can be read as a list of lines or as one
 * buffer. Packed streams are passed chunk by chunk through Cipher.decrypt and then gunzipped.
 * Subclasses implement loadBuilder, loadText and loadLines; readText picks the packed path for
 * names without an extension, and loadTextLines splits the result of loadText. I/O errors are
 * printed and swallowed, so callers get null or partial results rather than exceptions.
 */
package org.renvaren.app.lib.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.renvaren.app.lib.common.crypto.Cipher;
import org.renvaren.app.lib.common.util.StringUtils;

public abstract class AbstractTextLoader {
    /**
     * The whole input is decrypted and buffered in memory before gunzip starts. Any IOException,
     * for example decrypted bytes that are not gzip data, gives null.
     */
    public static String readCompressedText(InputStream fin) {
        String text = null;
        try {
            byte[]             buf = new byte[1024];
            int                bytesread;
             ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            while ((bytesread = fin.read(buf)) != -1) {
                // each chunk is decrypted in place before being decompressed
                Cipher.decrypt(buf, bytesread);
                byteout.write(buf, 0, bytesread);
            }
            // The caller's stream is closed here once it has been read.
            fin.close();
            byte[]				compressedBytes = byteout.toByteArray();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressedBytes);
            GZIPInputStream      gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            ByteArrayOutputStream byteoutTemp = new ByteArrayOutputStream();
            while ((bytesread = gzipInputStream.read(buf)) != -1) {
                byteoutTemp.write(buf, 0, bytesread);
            }
            byte[]				finalBytes = byteoutTemp.toByteArray();
            // The gunzipped bytes are decoded as UTF-8.
            text = new String(finalBytes, "UTF-8");
            gzipInputStream.close();
            byteoutTemp.close();
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
        return text;
    }

    /**
     * Line terminators are dropped. After a read error, the lines read so far are returned, so the
     * result is never null.
     */
    public static List<String> readLines(String path) {
        List<String>	lines = new ArrayList<>();
        try (InputStream fin = new FileInputStream(path)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF8"));
            String line = null;
            while((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
        return lines;
    }

    /**
     * Each line is followed by "\n", so CRLF input comes back with LF endings and a final newline
     * even if the file had none.
     */
    public static StringBuilder readFileAsText(String path) {
        StringBuilder	text = new StringBuilder();
        try (InputStream fin = new FileInputStream(path)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fin, "UTF8"));
            String line = null;
            while((line = br.readLine()) != null) {
                text.append(line).append("\n");
            }
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
        return text;
    }

    /**
     * True only when there is no dot anywhere, so "dir.v2/file" counts as having an extension.
     * readText passes this as the isCompressed flag.
     */
    public static boolean hasNoExtension(String filename) {
        return !filename.contains(".");
    }

    public abstract StringBuilder loadBuilder(String path, boolean isCompressed);

    public abstract String loadText(String filename);

    public abstract List<String> loadLines(String filename, boolean isCompressed);

    /**
     * Gives null for a null or empty path, or when loadBuilder returns null.
     */
    protected String readText(String path) {
        String text = null;
        if (StringUtils.isNotEmpty(path)) {
            StringBuilder	builder = loadBuilder(path, hasNoExtension(path));
            if (builder != null)
                text = builder.toString();
        }
        return text;
    }

    /**
     * Gives null when loadText returns null; otherwise the text is split into lines.
     */
    public List<String> loadTextLines(String filename) {
        List<String>	lines = null;
        String text = loadText(filename);
        if (text != null)
            lines = StringUtils.splitLines(text);
        return lines;
    }
}
