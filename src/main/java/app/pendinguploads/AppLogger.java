/*
 * Aggregates coded errors per code, not per occurrence: SdkCore's coded log calls feed record,
 * getErrorLogs turns the map into a JSON array for the error ping, and clearErrorLogs empties it.
 * All three lock this object, so a record waits until an array being built is complete.
 */
package app.pendinguploads;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SDK's coded error log lines, one entry per code with its count, the first, the
 * previous and the last time it was seen (ms), and the latest description. The error ping
 * uploader sends them and clears them.
 */
class AppLogger {
    /**
     * Insertion-ordered, so getErrorLogs lists codes in the order they were first seen, and a
     * repeated code keeps its first position.
     */
    private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();

    synchronized void record(int code, String description) {
        long now = DeviceInfo.getCurrentTime();
        Entry entry = entries.get(code);
        if (entry == null) {
            entry = new Entry(now);
            entries.put(code, entry);
        }
        entry.count++;
        // On the first record last is still 0, so Timestamp2 is 0 until the code repeats. Example:
        // records at 1000 and 1500 give count 2, first 1000, previous 1000 and last 1500.
        entry.previous = entry.last;
        entry.last = now;
        entry.description = description;
    }

    /**
     * The entries as {Code, Count, Timestamp, Timestamp2, Timestamp3, Description} objects, or
     * null when there are none.
     */
    synchronized JSONArray getErrorLogs() throws JSONException {
        if (entries.isEmpty()) {
            return null;
        }
        JSONArray logs = new JSONArray();
        for (Map.Entry<Integer, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            logs.put(new JSONObject()
                    .put("Code", e.getKey().intValue())
                    .put("Count", entry.count)
                    .put("Timestamp", entry.first)
                    .put("Timestamp2", entry.previous)
                    .put("Timestamp3", entry.last)
                    .put("Description", entry.description));
        }
        return logs;
    }

    synchronized void clearErrorLogs() {
        entries.clear();
    }

    private static class Entry {
        final long first;
        long previous;
        long last;
        int count;
        String description;

        Entry(long first) {
            this.first = first;
        }
    }
}
