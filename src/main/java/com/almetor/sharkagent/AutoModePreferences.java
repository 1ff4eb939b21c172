/*
 * Backs AutoMode's key-value store with a private SharedPreferences file, and mode() builds an
 * AutoMode over it with the wall clock.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.content.SharedPreferences;

/** AutoMode's store over the app's private preferences; a missing key reads as "". */
final class AutoModePreferences implements AutoMode.Store {
    private final SharedPreferences preferences;

    AutoModePreferences(Context context) {
        // The application context keeps the store from holding on to the activity that created it.
        preferences = context.getApplicationContext()
                .getSharedPreferences("shark_auto_mode", Context.MODE_PRIVATE);
    }

    static AutoMode mode(Context context) {
        return new AutoMode(new AutoModePreferences(context), System::currentTimeMillis);
    }

    @Override
    public String get(String key) {
        return preferences.getString(key, "");
    }

    @Override
    public void put(String key, String value) {
        // commit() writes synchronously, so the value is stored by the time put returns; its
        // boolean result is ignored.
        preferences.edit().putString(key, value).commit();
    }
}
