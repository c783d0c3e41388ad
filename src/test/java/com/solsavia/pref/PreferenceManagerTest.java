/*
 * Writes a preference file of PREF blocks, loads it with OB_PreferenceManager and checks the typed
 * value of each key. It then changes some values through the OB_Preference objects the manager
 * iterates over, saves, and reads the file back. The same values must come back from a renamed
 * file, and addAll must carry a preference into a manager made on a path with no file yet.
 */
package com.solsavia.pref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferenceManagerTest {
    @TempDir
    Path folder;

    /**
     * Builds one PREF block: COMMENT, a TYPE tag only when type is not null, an upper-cased
     * KEYTITLE, then KEY and VALUE, with a blank line after it; pref("INT", "port", "20230") gives
     * a block with TYPE INT and KEYTITLE PORT.
     */
    private static String pref(String type, String key, String value) {
        return "<PREF>\n<COMMENT>about " + key + "</COMMENT>\n" + (type == null ? "" : "<TYPE>" + type + "</TYPE>\n")
            + "<KEYTITLE>" + key.toUpperCase() + "</KEYTITLE>\n<KEY>" + key + "</KEY>\n<VALUE>" + value + "</VALUE>\n</PREF>\n\n";
    }

    /**
     * Reads nine keys in a fixed order so that whole managers compare as one list; "missing" is
     * never written, so its slot checks that an absent key gives null.
     */
    private static List<Object> values(OB_PreferenceManager manager) {
        List<Object> values = new ArrayList<>();
        for (String key : new String[] {"tips", "mode", "home", "name", "port", "size", "hosts", "raw", "missing"}) {
            values.add(manager.get(key));
        }
        return values;
    }

    @Test
    void preferencesLoadTypedSaveAndReload() throws Exception {
        File file = folder.resolve("app.pref").toFile();
        // The INT type is written in upper case, yet an Integer is expected, so the type word is
        // matched without regard to case; the raw block has no TYPE tag and must come back as the
        // String "7".
        Files.writeString(file.toPath(), pref("checkbox", "tips", "1") + pref("popup", "mode", "fast")
            + pref("path", "home", "/srv/app") + pref("textfield", "name", "Demo app") + pref("INT", "port", "20230")
            + pref("long", "size", "9000000000") + pref("list", "hosts", "alpha, beta ,gamma") + pref(null, "raw", "7"));
        OB_PreferenceManager manager = new OB_PreferenceManager(file);
        // The list value loses the spaces around each item, and 9000000000 is beyond int range, so
        // it is read as a Long; Arrays.asList is used because List.of rejects the null for the
        // missing key.
        assertEquals(Arrays.asList(true, "fast", "/srv/app", "Demo app", 20230, 9000000000L,
            List.of("alpha", "beta", "gamma"), "7", null), values(manager));

        // The manager iterates as Objects, so each one is cast; setting values here changes what
        // get returns, with no call on the manager itself.
        for (Object each : manager) {
            OB_Preference preference = (OB_Preference) each;
            switch (preference.getKey()) {
                case "tips" -> preference.setValue(Boolean.FALSE);
                case "port" -> preference.setValue(Integer.valueOf(8080));
                case "hosts" -> preference.setValue(new Vector<>(List.of("delta", "epsilon")));
                // A long set to null is expected to read back as -1 after saving.
                case "size" -> preference.setValue(null);
                default -> { }
            }
        }
        List<String> told = new ArrayList<>();
        // The listener is added after the edits and must run exactly once for the single save.
        manager.addSavePreferencesListener(() -> told.add("saved"));
        manager.savePreferencesToFile();
        assertEquals(List.of("saved"), told);

        List<Object> expected = Arrays.asList(false, "fast", "/srv/app", "Demo app", 8080, -1L,
            List.of("delta", "epsilon"), "7", null);
        assertEquals(expected, values(manager));
        // A second manager reading the saved file must see every edit, so the save wrote all nine
        // values.
        assertEquals(expected, values(new OB_PreferenceManager(file)));

        File renamed = folder.resolve("renamed.pref").toFile();
        // renameTo returns true and the old path no longer exists; the renamed file is then opened
        // through the String constructor.
        assertTrue(manager.renameTo(renamed));
        assertFalse(file.exists());
        assertEquals(expected, values(new OB_PreferenceManager(renamed.getPath())));

        File fresh = folder.resolve("fresh.pref").toFile();
        // No file exists at this path yet; building a manager on it does not fail, and get gives
        // null.
        OB_PreferenceManager created = new OB_PreferenceManager(fresh.getPath());
        assertEquals(null, created.get("raw"));
        // The old name is free after the rename, so it is reused for a minimal block that has only
        // KEY and VALUE.
        Files.writeString(file.toPath(), "<PREF>\n<KEY>raw</KEY>\n<VALUE>7</VALUE>\n</PREF>\n");
        created.addAll(new OB_PreferenceManager(file));
        created.savePreferencesToFile();
        assertEquals("7", new OB_PreferenceManager(fresh).get("raw"));
    }
}
