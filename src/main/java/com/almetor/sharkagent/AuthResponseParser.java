/*
 * Turns JSON auth replies into MemberSession values and extracts error text. Both parsers read the
 * data object, require a non-blank memberId and expiresAt, default mustChangePassword to false,
 * and convert the expiry to epoch milliseconds. parseLogin takes the token from the reply, while
 * parseValidation reuses the token it was asked to check.
 */
package com.almetor.sharkagent;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthResponseParser {
  private AuthResponseParser() {
  }

  static MemberSession parseLogin(String response) throws JSONException {
    JSONObject root = new JSONObject(response);
    JSONObject data = requiredObject(root, "data");
    JSONObject member = requiredObject(data, "member");
    return new MemberSession(
        requiredText(data, "token"),
        requiredText(member, "memberId"),
        member.optBoolean("mustChangePassword", false),
        parseExpiry(requiredText(data, "expiresAt")));
  }

  static MemberSession parseValidation(String response, String token) throws JSONException {
    JSONObject root = new JSONObject(response);
    JSONObject data = requiredObject(root, "data");
    return new MemberSession(
        token,
        requiredText(data, "memberId"),
        data.optBoolean("mustChangePassword", false),
        parseExpiry(requiredText(data, "expiresAt")));
  }

  /**
   * Returns the trimmed error.message. It returns fallback when the body is not JSON, has no error
   * object, or the message is blank.
   */
  static String errorMessage(String response, String fallback) {
    try {
      JSONObject error = new JSONObject(response).optJSONObject("error");
      String message = error == null ? "" : error.optString("message", "").trim();
      return message.isEmpty() ? fallback : message;
    } catch (JSONException ignored) {
      return fallback;
    }
  }

  private static JSONObject requiredObject(JSONObject parent, String name)
      throws JSONException {
    JSONObject value = parent.optJSONObject(name);
    if (value == null) throw new JSONException("Missing object: " + name);
    return value;
  }

  private static String requiredText(JSONObject parent, String name)
      throws JSONException {
    // optString turns non-string values into text, so a numeric memberId is accepted; missing or
    // blank values throw.
    String value = parent.optString(name, "").trim();
    if (value.isEmpty()) throw new JSONException("Missing text: " + name);
    return value;
  }

  /**
   * Parse errors are rethrown as JSONException, so callers catch a single exception type for any
   * malformed reply.
   */
  private static long parseExpiry(String iso) throws JSONException {
    try {
      return Instant.parse(iso).toEpochMilli();
    } catch (RuntimeException e) {
      throw new JSONException("Invalid expiry");
    }
  }
}
