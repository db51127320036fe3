/*
 * Process-wide access to the private "address_store" preferences: edit() returns one shared
 * instance, and putString opens the preferences on first use.
 */
package net.rentarex.address;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences that hold the address store.
 */
public class HostStore {
    public static HostStore instance;
    public final Context context;
    public SharedPreferences preferences;

    public HostStore(Context context) {
        this.context = context;
    }

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("address_store", Context.MODE_PRIVATE);
    }

    public static HostStore edit(Context context) {
        // Every call locks; the context of the first call is kept, and later contexts are ignored.
        synchronized (HostStore.class) {
            if (instance == null) {
                instance = new HostStore(context);
            }
            return instance;
        }
    }

    /**
     * Stores the value and applies it at once.
     */
    public void putString(String key, String value) {
        if (preferences == null) {
            preferences = getPreferences(context);
        }
        // apply() updates memory at once and writes to disk in the background, without returning a
        // result.
        preferences.edit().putString(key, value).apply();
    }
}
