/*
 * Sends one JSON model request per call over HttpURLConnection and returns the decoded provider
 * response as a JSON string, with size limits and a hard deadline. request encodes the body with
 * ProviderWireCodec, opens the connection through the Opener, and sets headers from
 * ModelApiProfile. It then schedules a disconnect on a shared timer, writes the payload, requires
 * HTTP 200, and reads through a capped stream. Each failure becomes a ModelDiagnostic failure
 * tagged with the stage reached, reported to the sink, then rethrown. close may run on another
 * thread: it sets a volatile flag and disconnects the active connection, so the request in flight
 * fails as cancelled.
 */
package com.almetor.sharkagent;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Sends model requests over HttpURLConnection with a hard per-request deadline. */
class NativeModelTransport implements ModelTransport {
    /**
     * One timer thread serves every instance. It is a daemon so pending deadlines do not keep the
     * process alive, and cancelled deadlines are removed from its queue.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1,
            r -> { Thread t = new Thread(r, "shark-model-deadline"); t.setDaemon(true); return t; });
    static { DEADLINES.setRemoveOnCancelPolicy(true); }
    /**
     * Disconnects on a separate thread so the timer thread or the caller of close does not wait
     * for it.
     */
    private static void disconnectAsync(HttpURLConnection c) {
        Thread t = new Thread(() -> { try { c.disconnect(); } catch (RuntimeException ignored) { } }, "shark-model-close");
        t.setDaemon(true); t.start();
    }
    interface Opener { HttpURLConnection open(URL u) throws IOException; }

    protected final ModelConfiguration config;
    private final String credential;
    private final Opener opener;
    private final ModelDiagnostic.Sink diagnostics;
    private final String providerSession;
    private final ProviderWireCodec wire;
    /**
     * The connection of the request in flight, published for close on another thread; null between
     * requests.
     */
    private volatile HttpURLConnection active;
    private volatile boolean cancelled;

    protected String endpoint() { return EmbeddedModelRules.endpoint(config); }
    protected String accept() { return "application/json"; }
    protected int readTimeoutMillis() { return 45000; }
    /**
     * A subclass that overrides readTimeoutMillis also changes the cap that request applies.
     */
    @Override public int effectiveTimeoutMillis() { return readTimeoutMillis(); }
    protected void configureConnection(HttpURLConnection c) { }
    protected void responseHeaders(HttpURLConnection c) throws ModelDiagnostic.Failure { }
    protected JSONObject requestBody(JSONObject body) throws ModelDiagnostic.Failure {
        try { return wire.encode(body); }
        catch (Exception invalid) { throw ModelDiagnostic.failure(ModelDiagnostic.Stage.VALIDATE,
                ModelDiagnostic.Kind.INVALID_REQUEST); }
    }
    /**
     * Reads the whole stream into memory. When called from request, the stream is a BoundedInput,
     * which limits how much can accumulate.
     */
    protected String readResponse(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int n;
        while ((n = in.read(chunk)) != -1) out.write(chunk, 0, n);
        try {
            JSONTokener tokener = new JSONTokener(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONObject providerResponse = new JSONObject(tokener);
            // Reject trailing input after the response object.
            if (tokener.nextClean() != 0) throw new IllegalArgumentException();
            // Codec failures are rethrown unchanged so they keep their own kind. Any other error
            // becomes a PARSE failure with status 200.
            return wire.decode(providerResponse).toString();
        }
        catch (ModelDiagnostic.Failure diagnostic) { throw diagnostic; }
        catch (Exception invalid) { throw ModelDiagnostic.failure(ModelDiagnostic.Stage.PARSE,
                ModelDiagnostic.Kind.INVALID_RESPONSE, 200); }
    }

    NativeModelTransport(ModelConfiguration configuration, String apiKey) {
        this(configuration, apiKey, c -> (HttpURLConnection) c.openConnection(), ModelDiagnostic.DISCARD);
    }
    NativeModelTransport(ModelConfiguration configuration, String apiKey, Opener opener) {
        this(configuration, apiKey, opener, ModelDiagnostic.DISCARD);
    }
    NativeModelTransport(ModelConfiguration configuration, String apiKey, Opener opener,
                         ModelDiagnostic.Sink diagnostics) {
        // Each transport built without a session gets its own random UUID, which is sent through
        // the profile headers.
        this(configuration, apiKey, opener, diagnostics, UUID.randomUUID().toString());
    }
    NativeModelTransport(ModelConfiguration configuration, String apiKey, Opener opener,
                         ModelDiagnostic.Sink diagnostics, String providerSession) {
        this.providerSession = requireProviderSession(providerSession);
        this.config = configuration; this.credential = apiKey; this.opener = opener;
        this.diagnostics = diagnostics; this.wire = new ProviderWireCodec(configuration);
    }

    /** Accepts only a canonical UUID string. */
    private static String requireProviderSession(String value) {
        try {
            // Only the canonical lowercase form passes; uppercase hex fails because toString
            // lowercases it. A null value throws, the error is caught, and it ends in
            // IllegalArgumentException.
            if (UUID.fromString(value).toString().equals(value)) return value;
        } catch (RuntimeException ignored) { }
        throw new IllegalArgumentException("MODEL_ROUTE_METADATA_INVALID");
    }

    @Override public String request(JSONObject body) throws Exception {
        return request(body, effectiveTimeoutMillis());
    }

    /**
     * stage records how far the request got, and every failure is tagged with it.
     */
    @Override public String request(JSONObject body, int requestTimeoutMillis) throws Exception {
        ModelDiagnostic.Stage stage = ModelDiagnostic.Stage.VALIDATE;
        HttpURLConnection c = null;
        int status = 0;
        final AtomicBoolean timedOut = new AtomicBoolean();
        ScheduledFuture<?> timeout = null;
        // The shorter of the two timeouts wins, e.g. 60000 requested with a 45000 cap gives 45000.
        // Zero or less fails as TIMEOUT before any network work.
        int timeoutMs = Math.min(requestTimeoutMillis, effectiveTimeoutMillis());
        try {
            if (timeoutMs <= 0) throw ModelDiagnostic.failure(stage, ModelDiagnostic.Kind.TIMEOUT);
            checkCancelled();
            // A missing key fails before any connection is opened.
            if (credential == null || credential.isEmpty()) throw ModelDiagnostic.failure(stage, ModelDiagnostic.Kind.AUTH_REQUIRED);
            byte[] payload = requestBody(body).toString().getBytes(StandardCharsets.UTF_8);
            // The cap is 8 MiB of encoded UTF-8 bytes, not characters.
            if (payload.length > 8 * 1024 * 1024)
                throw ModelDiagnostic.failure(stage, ModelDiagnostic.Kind.INPUT_LIMIT);
            // active is set right after opening, so close can disconnect even before connect is
            // called.
            URL url = new URL(endpoint()); stage = ModelDiagnostic.Stage.CONNECT; c = opener.open(url); active = c;
            checkCancelled();
            // The connect timeout is capped at 15 s, e.g. a 10000 ms budget gives 10000 for both,
            // and a 45000 budget gives 15000 and 45000.
            c.setConnectTimeout(Math.min(15000, timeoutMs)); c.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx status reaches the status check and fails as an
            // HTTP error.
            c.setInstanceFollowRedirects(false); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Accept", accept());
            for (Map.Entry<String, String> h : ModelApiProfile.headers(config, credential, providerSession).entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            // Fixed-length streaming sends the payload without buffering it again and needs the
            // exact byte count.
            configureConnection(c); c.setDoOutput(true); c.setFixedLengthStreamingMode(payload.length);
            final HttpURLConnection timedConnection = c;
            // The deadline covers connect, write and read together. The forced disconnect makes
            // blocked I/O throw, and timedOut lets the handlers below report that as TIMEOUT, not
            // as a network error.
            timeout = DEADLINES.schedule(() -> { timedOut.set(true); disconnectAsync(timedConnection); }, timeoutMs, TimeUnit.MILLISECONDS);
            c.connect(); checkCancelled();
            stage = ModelDiagnostic.Stage.WRITE; try (OutputStream out = c.getOutputStream()) { out.write(payload); }
            // status is kept so later failures carry the HTTP code.
            stage = ModelDiagnostic.Stage.HTTP; status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw ModelDiagnostic.http(status);
            responseHeaders(c);
            stage = ModelDiagnostic.Stage.READ;
            try (InputStream in = new BoundedInput(c.getInputStream())) {
                // If the deadline fired while the read was finishing, the result is dropped and
                // reported as a timeout.
                String result = readResponse(in); if (timedOut.get()) throw new SocketTimeoutException(); return result;
            }
        } catch (ModelDiagnostic.Failure diagnostic) { report(diagnostic); throw diagnostic; }
        catch (SocketTimeoutException timeoutError) {
            // A socket timeout counts as CANCELLED when close has run, otherwise as TIMEOUT.
            ModelDiagnostic.Failure diagnostic = ModelDiagnostic.failure(stage, cancelled
                    ? ModelDiagnostic.Kind.CANCELLED : ModelDiagnostic.Kind.TIMEOUT, status);
            report(diagnostic); throw diagnostic;
        } catch (IOException io) {
            // Cancellation wins over the deadline; a disconnect by the deadline counts as TIMEOUT,
            // and any other I/O error as NETWORK.
            ModelDiagnostic.Failure diagnostic = ModelDiagnostic.failure(stage, !cancelled
                    ? (timedOut.get() ? ModelDiagnostic.Kind.TIMEOUT : ModelDiagnostic.Kind.NETWORK)
                    : ModelDiagnostic.Kind.CANCELLED, status);
            report(diagnostic); throw diagnostic;
        } catch (RuntimeException invalid) {
            // A runtime error before connecting means the configuration or body was bad. After
            // that, it is treated as a bad response.
            ModelDiagnostic.Failure diagnostic = ModelDiagnostic.failure(stage,
                    stage == ModelDiagnostic.Stage.VALIDATE ? ModelDiagnostic.Kind.CONFIG_INVALID
                            : ModelDiagnostic.Kind.INVALID_RESPONSE, status);
            report(diagnostic); throw diagnostic;
        } finally {
            // Cancelling removes the pending deadline. Disconnecting frees the connection, and
            // clearing active stops a later close from touching it.
            if (timeout != null) timeout.cancel(false);
            if (c != null) { try { c.disconnect(); } catch (RuntimeException ignored) { } }
            active = null;
        }
    }

    private void report(ModelDiagnostic.Failure failure) {
        // Errors from the sink are swallowed so the original failure is still thrown.
        try { diagnostics.record(failure.diagnostic); } catch (RuntimeException ignored) { }
    }

    protected final void checkCancelled() throws ModelDiagnostic.Failure {
        // Always tagged as the READ stage, wherever the check runs.
        if (cancelled) throw ModelDiagnostic.failure(ModelDiagnostic.Stage.READ, ModelDiagnostic.Kind.CANCELLED);
    }
    /**
     * close also clears the codec, and it does not wait for the request to finish.
     */
    @Override public void close() { cancelled = true; wire.clear(); HttpURLConnection c = active; if (c != null) disconnectAsync(c); }

    /** Caps the response size and stops reading once the transport is closed. */
    private final class BoundedInput extends FilterInputStream {
        /**
         * Bytes read so far through this stream.
         */
        private int total;
        BoundedInput(InputStream wrapped) { super(wrapped); }
        /**
         * Allows at most 4 MiB in total; more fails with RESPONSE_LIMIT and status 200. End of
         * stream adds nothing to the count.
         */
        private void count(int n) throws IOException {
            checkCancelled(); if (n > 0) total += n;
            if (total > 4 * 1024 * 1024)
                throw ModelDiagnostic.failure(ModelDiagnostic.Stage.READ, ModelDiagnostic.Kind.RESPONSE_LIMIT, 200);
        }
        /**
         * Checking before and after each read stops a closed transport even while data keeps
         * arriving.
         */
        @Override public int read() throws IOException { checkCancelled(); int b = in.read(); count(b < 0 ? 0 : 1); return b; }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            checkCancelled(); int n = in.read(buffer, offset, length); count(n); return n;
        }
    }
}
