/*
 * Checks member credentials against a directory loaded from app assets, issues or validates
 * offline session tokens, and reports results on the main thread through Callback. login and
 * validate run on one background thread, so only that thread loads and uses the cached directory.
 * logout records tokens in a concurrent set that validate checks, so a logged-out token is refused
 * even while it would otherwise validate. close stops the worker, and pending tasks are not run.
 */
package com.almetor.sharkagent;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Local-only membership gate backed by the embedded member directory. */
final class AuthClient {
  interface Callback {
    void onSuccess(MemberSession session);
    void onError(String message);
  }

  private final AssetManager assets;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final SecureRandom secureRandom = new SecureRandom();
  /**
   * Held in memory only; tokens added by logout are refused by validate for the life of this
   * instance.
   */
  private final Set<String> loggedOut = ConcurrentHashMap.newKeySet();
  private static final int SESSION_NONCE_BYTES = 32;
  private EmbeddedMemberDirectory memberDirectory;

  AuthClient(AssetManager assets) {
    this.assets = assets;
  }

  void login(String account, String password, Callback callback) {
    executor.execute(() -> {
      try {
        // The account is trimmed and lowercased so case and surrounding spaces do not matter. A
        // null account becomes empty and still reaches the directory check.
        String normalizedAccount = account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
        // Every rejection gives the same message, so the caller cannot tell which check failed.
        // That covers an account over 128 characters, a null password, a password outside 10 to
        // 128 characters, or a failed directory match.
        if (normalizedAccount.length() > 128
            || password == null
            || password.length() < 10
            || password.length() > 128
            || !directory().authenticate(normalizedAccount, password)) {
          deliverError(callback, "帐号或密码不正确");
          return;
        }
        byte[] nonce = new byte[SESSION_NONCE_BYTES];
        secureRandom.nextBytes(nonce);
        deliverSuccess(
            callback,
            OfflineMemberSession.issue(normalizedAccount, System.currentTimeMillis(), nonce));
      } catch (IOException | GeneralSecurityException e) {
        // An asset read failure or crypto failure means the bundled member data is unusable, so
        // the message asks for a reinstall instead of blaming the credentials.
        deliverError(callback, "会员数据不可用，请重新安装 Shark。");
      }
    });
  }

  void validate(String token, Callback callback) {
    executor.execute(() -> {
      MemberSession session = OfflineMemberSession.validate(token, System.currentTimeMillis());
      // A token rejected by OfflineMemberSession, or previously passed to logout, gets the
      // expired-login message.
      if (session == null || loggedOut.contains(token)) deliverError(callback, "登录已失效，请重新登录");
      else deliverSuccess(callback, session);
    });
  }

  /** The token no longer validates; login and validate keep working. */
  void logout(String token) {
    if (token != null) loggedOut.add(token);
  }

  void close() {
    executor.shutdownNow();
  }

  /**
   * Loaded on the first login and cached. If loading throws, the field stays null and the next
   * login tries again.
   */
  private EmbeddedMemberDirectory directory() throws IOException {
    if (memberDirectory == null) memberDirectory = EmbeddedMemberDirectory.fromAssets(assets);
    return memberDirectory;
  }

  /**
   * Callbacks are posted to the main looper so UI code can handle them directly.
   */
  private void deliverSuccess(Callback callback, MemberSession session) {
    main.post(() -> callback.onSuccess(session));
  }

  private void deliverError(Callback callback, String message) {
    main.post(() -> callback.onError(message));
  }
}
