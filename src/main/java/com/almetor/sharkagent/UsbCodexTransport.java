/*
 * Sends model requests to a paired endpoint reached over USB, adding a request budget and a server
 * session on top of NativeModelTransport. requestBody spends one unit of a budget that starts at
 * 12 and is also tracked by the pairing, and it tags each body with this instance's session UUID
 * and a rising round number. responseHeaders can only lower that budget, and checkConnection
 * probes the health endpoint and feeds expiry and budget back into the pairing. close tears the
 * server session down at most once, and only after a request body was built.
 */
package com.almetor.sharkagent;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UsbCodexTransport extends NativeModelTransport {
    private final PersonalCodexPairing pairing;
    private final java.util.function.LongSupplier clock;
    private final NativeModelTransport.Opener usbOpener;
    private final Runnable cleanup;
    private final String session = java.util.UUID.randomUUID().toString();
    private int requestsRemaining = 12;
    private int round;
    private boolean modelStarted;
    private boolean closed;

    UsbCodexTransport(PersonalCodexPairing pairing, ModelDiagnostic.Sink diagnostics) {
        this(pairing, android.os.SystemClock::elapsedRealtime,
                url -> (HttpURLConnection) url.openConnection(), diagnostics, null);
    }

    UsbCodexTransport(PersonalCodexPairing pairing, java.util.function.LongSupplier clock, NativeModelTransport.Opener opener,
            ModelDiagnostic.Sink diagnostics, Runnable cleanup) {
        // The base transport gets the credential valid at construction; requestBody checks it
        // again before every request.
        super(ModelConfiguration.defaultConfiguration(), pairing.credential(clock.getAsLong()), opener, diagnostics);
        this.pairing = pairing;
        this.clock = clock;
        this.cleanup = cleanup;
        this.usbOpener = opener;
    }

    @Override protected String endpoint() { return pairing.endpoint(); }
    @Override protected int readTimeoutMillis() { return 120000; }

    @Override protected synchronized JSONObject requestBody(JSONObject object) throws ModelDiagnostic.Failure {
        // The lower of the local and pairing budgets decides: with 5 left locally and 0 in the
        // pairing, the request is refused before anything is sent.
        if (Math.min(requestsRemaining, pairing.requestsRemaining()) <= 0)
            throw ModelDiagnostic.failure(ModelDiagnostic.Stage.VALIDATE, ModelDiagnostic.Kind.REQUEST_LIMIT);
        // Spent before the credential check, so a request that then fails still uses a unit.
        requestsRemaining -= 1;
        try {
            // An IllegalStateException from this check is reported as AUTH_REQUIRED; any other
            // failure in this block becomes INVALID_REQUEST.
            pairing.credential(clock.getAsLong());
            modelStarted = true;
            // Copying through the JSON text leaves the caller's object untouched; round is
            // post-incremented, so the first request carries round 0.
            return new JSONObject(object.toString()).put("model", "codex-personal")
                    .put("shark_session", session).put("shark_round", round++).put("stream", false);
        } catch (IllegalStateException unavailable) {
            throw ModelDiagnostic.failure(ModelDiagnostic.Stage.VALIDATE, ModelDiagnostic.Kind.AUTH_REQUIRED);
        } catch (Exception encoding) {
            throw ModelDiagnostic.failure(ModelDiagnostic.Stage.VALIDATE, ModelDiagnostic.Kind.INVALID_REQUEST);
        }
    }

    @Override protected synchronized void responseHeaders(HttpURLConnection connection) throws ModelDiagnostic.Failure {
        String header = connection.getHeaderField("X-Shark-USB-Requests-Remaining");
        if (header == null) return;
        // Only one or two digits up to 12 are accepted: "7" passes, while "13" and "007" are
        // invalid responses.
        if (!header.matches("[0-9]{1,2}") || Integer.parseInt(header) > 12)
            throw ModelDiagnostic.failure(ModelDiagnostic.Stage.PARSE, ModelDiagnostic.Kind.INVALID_RESPONSE, 200);
        // The minimum lets the server lower but never raise the budget: local 9 with header 11
        // stays 9; the result is then pushed to the pairing.
        requestsRemaining = Math.min(requestsRemaining, Integer.parseInt(header));
        pairing.limit(requestsRemaining);
    }

    void checkConnection() throws Exception {
        java.net.HttpURLConnection connection = null;
        // Taken before the probe is sent, so the reported expiry is measured from the start of the
        // request.
        long requestElapsed = clock.getAsLong();
        try {
            checkCancelled();
            // Every "/model" in the endpoint is replaced to form the health URL; redirects are
            // refused and both timeouts are 3 seconds.
            java.net.URL health = new java.net.URL(pairing.endpoint().replace("/model", "/health"));
            connection = usbOpener.open(health);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("Authorization", "Bearer " + pairing.credential(requestElapsed));
            int status = connection.getResponseCode();
            if (status == 401) throw new IllegalStateException("USB_PAIRING_EXPIRED");
            if (status != 200) throw new IllegalStateException("USB_CONNECTION_UNAVAILABLE");
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Bodies over 16384 bytes are rejected while reading instead of being buffered
                    // in full.
                    if (output.size() + read > 16384) throw new IllegalStateException("USB_HEALTH_INVALID");
                    output.write(buffer, 0, read);
                }
            }
            org.json.JSONTokener tokener = new org.json.JSONTokener(output.toString("UTF-8"));
            JSONObject body = new JSONObject(tokener);
            // nextClean must reach the end of input, so trailing text after the object is invalid,
            // as is a body whose live flag is false.
            if (tokener.nextClean() != '\0' || !body.getBoolean("live"))
                throw new IllegalStateException("USB_HEALTH_INVALID");
            checkCancelled();
            pairing.health(requestElapsed, body.getLong("expires_in_ms"), body.getInt("requests_remaining"));
        } catch (Exception unavailable) {
            // Any failure, including the throws above, marks the pairing disconnected; messages
            // other than the three known ones, and a null message, become
            // USB_CONNECTION_UNAVAILABLE.
            pairing.disconnected();
            String category = unavailable.getMessage();
            if (!java.util.Arrays.asList("CANCELLED", "USB_PAIRING_EXPIRED", "USB_HEALTH_INVALID").contains(category))
                category = "USB_CONNECTION_UNAVAILABLE";
            throw new IllegalStateException(category);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override public synchronized void close() {
        // The base transport is closed on every call; the flag limits the session teardown below
        // to once.
        super.close();
        if (closed) return;
        closed = true;
        if (!modelStarted) return;
        if (cleanup != null) {
            cleanup.run();
            return;
        }
        // The DELETE runs on its own thread so close does not wait on the network; it uses a plain
        // URL connection rather than the injected opener, and every failure is ignored.
        new Thread(() -> {
            java.net.HttpURLConnection connection = null;
            try {
                connection = (java.net.HttpURLConnection) new java.net.URL(
                        pairing.endpoint().replace("/model", "/sessions/" + session)).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Authorization", "Bearer " + pairing.credential(clock.getAsLong()));
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "shark-usb-stop").start();
    }
}
