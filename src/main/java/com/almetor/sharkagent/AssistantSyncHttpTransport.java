/*
 * Sends one sync command to the configured HTTPS issuer as a one-element batch and returns its
 * single result, turning failures into AssistantSyncAdapter.Failure codes. The constructor puts
 * the issuer in canonical form and checks the user and device ids. Each request then takes the
 * current Session from the SessionSource, requires it to match those values and be unexpired at
 * the injected clock, and posts with its bearer token. It reads a size-bounded body. A shared
 * daemon scheduler disconnects any connection that outlives the deadline, and the expired flag
 * lets error handling report TIMEOUT instead of a network error.
 */
package com.almetor.sharkagent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AssistantSyncHttpTransport implements AssistantSyncAdapter.Transport {
  interface Opener { HttpURLConnection open(URL url) throws Exception; }
  interface SessionSource { Session current(); }
  /**
   * Snapshot of the signed-in identity. The token is private, so only this transport reads it, and
   * expiresAt is compared in milliseconds against the injected clock.
   */
  static final class Session {
    final String issuer, userId, deviceId, scope;
    private final String accessToken;
    final long expiresAt;
    Session(String issuer, String userId, String deviceId, String scope, long expiresAt, String accessToken) {
      this.issuer = issuer; this.userId = userId; this.deviceId = deviceId; this.scope = scope;
      this.expiresAt = expiresAt; this.accessToken = accessToken;
    }
  }

  /**
   * Used three ways: as the connect timeout, as the per-read timeout, and as the overall deadline
   * scheduled in request().
   */
  private static final int TIMEOUT_MS = 15000;
  /**
   * 1 MiB cap on the response body; a read that would push the buffer past it fails with
   * RESPONSE_TOO_LARGE.
   */
  private static final int MAX_RESPONSE = 1024 * 1024;
  /**
   * One daemon thread, shared by all instances, runs the deadline tasks; because it is a daemon it
   * does not keep the JVM alive.
   */
  private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "shark-sync-deadline"); t.setDaemon(true); return t;
  });
  private final String issuer, userId, deviceId;
  private final SessionSource sessions;
  private final LongSupplier clock;
  private final Opener opener;

  /**
   * Uses wall-clock time and a plain URL.openConnection cast to HttpURLConnection; the other
   * constructor lets both be injected.
   */
  AssistantSyncHttpTransport(String issuer, String userId, String deviceId, SessionSource sessions) {
    this(issuer, userId, deviceId, sessions, System::currentTimeMillis, u -> (HttpURLConnection) u.openConnection());
  }
  AssistantSyncHttpTransport(String issuer, String userId, String deviceId, SessionSource sessions, LongSupplier clock, Opener opener) {
    this.issuer = issuer(issuer); this.userId = validId(userId); this.deviceId = validId(deviceId);
    this.sessions = sessions; this.clock = clock; this.opener = opener;
  }

  private static String issuer(String value) {
    try {
      URI uri = new URI(value);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
          || uri.getQuery() != null || uri.getFragment() != null || !uri.getPath().isEmpty() && !"/".equals(uri.getPath())) throw new Exception();
      return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
          + (uri.getPort() >= 0 && uri.getPort() != 443 ? ":" + uri.getPort() : "");
    } catch (Exception ignored) { throw new IllegalArgumentException("INVALID_ISSUER"); }
  }
  /**
   * Ids are 1 to 128 characters: the first is alphanumeric, and the rest may be letters, digits,
   * underscore, dot, colon or hyphen. Null fails the same way as a bad pattern.
   */
  private static String validId(String value) {
    if (value == null || !value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) {
      throw new IllegalArgumentException("INVALID_ID");
    } return value;
  }

  /**
   * AUTH_REQUIRED covers several cases: an exception from the source, a null session, expiresAt at
   * or before now, an issuer different from the canonical form built in the constructor, a scope
   * other than user or executor, or a token that is empty, over 4096 characters, or contains
   * anything outside printable non-space ASCII. A valid session for another user or device gives
   * CLIENT_SCOPE_MISMATCH instead.
   */
  private Session current() throws AssistantSyncAdapter.Failure {
    Session session; try { session = sessions.current(); }
    catch (Exception ignored) { throw new AssistantSyncAdapter.Failure("AUTH_REQUIRED"); }
    if (session == null || session.expiresAt <= clock.getAsLong() || !issuer.equals(session.issuer)
        || (!"user".equals(session.scope) && !"executor".equals(session.scope))
        || session.accessToken == null || !session.accessToken.matches("[\\x21-\\x7e]{1,4096}")) {
      throw new AssistantSyncAdapter.Failure("AUTH_REQUIRED");
    }
    if (!userId.equals(session.userId) || !deviceId.equals(session.deviceId)) {
      throw new AssistantSyncAdapter.Failure("CLIENT_SCOPE_MISMATCH");
    } return session;
  }

  @Override public JSONObject request(JSONObject command) throws Exception {
    Session session = current();
    // Wraps the command as {"commands":[command]}. The 32768-byte limit applies to this UTF-8
    // encoding and is checked before any connection opens.
    byte[] bytes = new JSONObject().put("commands", new JSONArray().put(command)).toString().getBytes(StandardCharsets.UTF_8);
    if (bytes.length > 32768) throw new AssistantSyncAdapter.Failure("INPUT_TOO_LARGE");
    HttpURLConnection connection = null; ScheduledFuture<?> timeout = null;
    AtomicBoolean expired = new AtomicBoolean();
    // Failure codes raised inside pass through unchanged, JSON and decoding errors become
    // INVALID_RESPONSE, and any other exception becomes TIMEOUT if the deadline fired, otherwise
    // SYNC_NETWORK_ERROR. The finally block cancels the deadline and disconnects on every path.
    try {
      // active is an effectively final copy so the deadline lambda can capture it.
      HttpURLConnection active; connection = active = opener.open(new URL(issuer + "/v2/commands"));
      // The deadline is armed right after opening, so it covers connect, write and read. When it
      // fires, it sets expired before disconnecting, so any exception the disconnect causes is
      // already classed as a timeout.
      timeout = DEADLINES.schedule(() -> { expired.set(true); active.disconnect(); }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
      // Redirects are not followed, so a 3xx status ends as UNEXPECTED_HTTP_STATUS. Fixed-length
      // streaming sends exactly bytes.length.
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS); connection.setUseCaches(false);
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(bytes.length);
      connection.setRequestProperty("Authorization", "Bearer " + session.accessToken);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int status = connection.getResponseCode();
      // Only 200 succeeds. 401, 429 and any 5xx get their own codes; every other status is
      // unexpected.
      if (status == 401) throw new AssistantSyncAdapter.Failure("AUTH_REQUIRED");
      if (status == 429) throw new AssistantSyncAdapter.Failure("RATE_LIMITED");
      if (status >= 500) throw new AssistantSyncAdapter.Failure("UNAVAILABLE");
      if (status != 200) throw new AssistantSyncAdapter.Failure("UNEXPECTED_HTTP_STATUS");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[8192]; int count;
        while ((count = input.read(chunk)) != -1) {
          // The deadline may fire between reads, so it is checked for each chunk. The size test
          // runs before writing, so the buffer never exceeds MAX_RESPONSE.
          if (expired.get()) throw new AssistantSyncAdapter.Failure("TIMEOUT");
          if (body.size() + count > MAX_RESPONSE) throw new AssistantSyncAdapter.Failure("RESPONSE_TOO_LARGE");
          body.write(chunk, 0, count);
        }
      }
      // Checked again after the loop in case the deadline fired during the final read.
      if (expired.get()) throw new AssistantSyncAdapter.Failure("TIMEOUT");
      // The strict decoder throws CharacterCodingException on malformed or unmappable UTF-8, which
      // is reported as INVALID_RESPONSE, instead of silently substituting characters.
      String json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body.toByteArray())).toString();
      // The reply must be an object whose results array has exactly one entry, matching the one
      // command sent. A missing key or a non-object entry throws JSONException.
      JSONArray results = new JSONObject(json).getJSONArray("results");
      if (results.length() != 1) throw new AssistantSyncAdapter.Failure("INVALID_RESPONSE");
      return results.getJSONObject(0);
    } catch (AssistantSyncAdapter.Failure safe) { throw safe; }
    catch (JSONException | CharacterCodingException ignored) { throw new AssistantSyncAdapter.Failure("INVALID_RESPONSE"); }
    catch (Exception ignored) { throw new AssistantSyncAdapter.Failure(expired.get() ? "TIMEOUT" : "SYNC_NETWORK_ERROR"); }
    finally { if (timeout != null) timeout.cancel(false); if (connection != null) connection.disconnect(); }
  }
}
