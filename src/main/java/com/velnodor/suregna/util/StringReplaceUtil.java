package com.velnodor.suregna.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills placeholders such as {{sample_name}} in server texts.
 */
public class StringReplaceUtil {

    private Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Replaces every put key by its value; a null text stays null.
     */
    public String replace(String text) {
        if (text == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text = text.replace(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return text;
    }
}
