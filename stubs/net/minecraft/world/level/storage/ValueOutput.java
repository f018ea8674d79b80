// Stand-in for Minecraft's ValueOutput: saved values kept in a map.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

public class ValueOutput {
    private final Map<String, Object> values = new HashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    /**
     * Not part of Minecraft's ValueOutput; here it hands the map over to build a ValueInput.
     */
    public Map<String, Object> values() {
        return values;
    }
}
