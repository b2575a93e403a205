package org.renvaren.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.renvaren.app.lib.common.AbstractTextLoader;
import org.renvaren.app.lib.common.crypto.Cipher;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.document.VerseRef;

public class LibraryTest {
    @Test
    public void referenceWithCollectionPrefixAndVerseRange() {
        VerseRef ref = new VerseRef("C01|JHN.3.16-18");
        assertEquals("C01", ref.getPrefix());
        assertEquals("JHN", ref.getBook());
        assertEquals(3, ref.getChapter());
        assertEquals(16, ref.getVerseStart());
        assertEquals(18, ref.getVerseEnd());

        VerseRef bookOnly = new VerseRef("RUT");
        assertNull(bookOnly.getPrefix());
        assertEquals(0, bookOnly.getChapter());
    }

    @Test
    public void encryptedCompressedAssetReadsBack() throws Exception {
        String text = "\\id RUT\n\\c 1\n\\v 1 In the days when the judges judged…\n".repeat(100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] data = out.toByteArray();
        Cipher.encrypt(data, data.length);
        assertEquals(text, AbstractTextLoader.readCompressedText(new ByteArrayInputStream(data)));
        assertTrue(AbstractTextLoader.hasNoExtension("books/RUT"));
        assertFalse(AbstractTextLoader.hasNoExtension("RUT.SFM"));
    }

    @Test
    public void preferenceFlagsAndRemoval() {
        PreferenceMap prefs = new PreferenceMap();
        prefs.put("show-verse-selector", "true");
        prefs.put("audio-auto-download", false);
        prefs.put("size-portrait", 40);
        assertTrue(prefs.getBoolean("show-verse-selector"));
        assertFalse(prefs.getBoolean("audio-auto-download"));
        assertFalse(prefs.getBoolean("missing"));
        assertEquals(40, prefs.getInt("size-portrait"));
        prefs.remove(prefs.find("show-verse-selector"));
        assertFalse(prefs.containsKey("show-verse-selector"));
    }
}
