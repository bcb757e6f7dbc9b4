package store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One SharedPreferences file of the ICCOA data model: string values under prefix + id.
 */
public final class MailboxInfoStore {
    public final SharedPreferences prefs;
    public final String prefix;

    public MailboxInfoStore(Context context, String prefsName, String prefix) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.prefix = prefix;
    }

    public final String key(String id) {
        return prefix + id;
    }

    public final String getString(String id) {
        return prefs.getString(key(id), null);
    }

    /** Stores value under id; a null value removes it. */
    public final void set(String id, String value) {
        prefs.edit().putString(key(id), value).apply();
    }

    public final void remove(String id) {
        prefs.edit().remove(key(id)).apply();
    }

    /** Every value of this file by its id. */
    public final Map<String, String> getAll() {
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                values.put(entry.getKey().substring(prefix.length()), (String) entry.getValue());
            }
        }
        return values;
    }
}
