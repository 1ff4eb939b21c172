/*
 * Masks credential-shaped text before diagnostics are logged. It replaces sk- keys with at least
 * 12 trailing characters, then NAME_API_KEY=value assignments, then Bearer tokens. It then
 * truncates the result to 2,000 characters and turns null into an empty string.
 */
package com.almetor.sharkagent;

import java.util.regex.Pattern;

/** Masks credentials in diagnostics and caps their length. */
final class TermuxDiagnosticSanitizer {
  private static final int MAX_LENGTH = 2_000;
  private static final Pattern API_KEY = Pattern.compile("(?i)sk-[a-z0-9_-]{12,}");
  private static final Pattern ENV_VALUE =
      Pattern.compile("(?i)(?:[a-z][a-z0-9_]*_api_key|api_key)\\s*=\\s*[^\\s]+");
  private static final Pattern BEARER = Pattern.compile("(?i)bearer\\s+[a-z0-9._-]{8,}");

  private TermuxDiagnosticSanitizer() {}

  static String sanitize(String raw) {
    String value = raw == null ? "" : raw;
    value = API_KEY.matcher(value).replaceAll("sk-***");
    value = ENV_VALUE.matcher(value).replaceAll("API_KEY=***");
    value = BEARER.matcher(value).replaceAll("Bearer ***");
    return value.length() > MAX_LENGTH ? value.substring(0, MAX_LENGTH) : value;
  }
}
