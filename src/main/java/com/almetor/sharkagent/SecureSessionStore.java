package com.almetor.sharkagent;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the member session token in the app's private storage. */
final class SecureSessionStore {
  private static final String PREFS = "shark_member_session";
  private static final String KEY_TOKEN = "token";

  private final SharedPreferences preferences;

  SecureSessionStore(Context context) {
    preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Null when no member has logged in. */
  String getToken() {
    return preferences.getString(KEY_TOKEN, null);
  }

  void saveToken(String token) {
    preferences.edit().putString(KEY_TOKEN, token).apply();
  }

  void clear() {
    preferences.edit().remove(KEY_TOKEN).apply();
  }
}
