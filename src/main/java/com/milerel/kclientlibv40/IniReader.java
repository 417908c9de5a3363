package com.milerel.kclientlibv40;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI file: [section] lines and key=value lines. Section and key names are matched
 * without regard to case.
 */
public class IniReader {
    private final Map<String, String> values = new HashMap<>();

    /**
     * Returns false when the file can't be read; the reader is then empty.
     */
    public boolean load(String path) {
        // A failed read leaves the reader empty rather than holding an earlier file's keys.
        values.clear();
        // Keys above the first [section] line are stored under the empty section name.
        String section = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim().toUpperCase();
                } else if (line.indexOf('=') > 0 && !line.startsWith(";")) {
                    int eq = line.indexOf('=');
                    // The newline joins section and key and cannot occur inside a read line. A
                    // repeated key keeps its last value; the value keeps its case.
                    values.put(section + "\n" + line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public String getString(String section, String key, String defaultValue) {
        String value = values.get(section.toUpperCase() + "\n" + key.toUpperCase());
        return value == null ? defaultValue : value;
    }
}
