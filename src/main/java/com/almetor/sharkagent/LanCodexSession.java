/*
 * Turns a pairing code into an Endpoint, then pair POSTs the code's token to /pair over a
 * connection pinned to the code's certificate hash. The returned credential is kept with an expiry
 * on the elapsed-realtime clock. credential(now) hands it out only from the moment pairing began
 * until that expiry. Endpoint.open builds the pinned connections that pairing uses and that other
 * callers can reuse. Network, TLS, status and reply failures in pair surface as
 * IllegalStateException whose message is a LAN_ code.
 */
package com.almetor.sharkagent;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * A paired computer on the same network. The pairing code the computer shows,
 * {@code lan1:<host>:<port>:<token>:<pin>}, names its address, a one-time token and the SHA-256
 * of its TLS certificate (base64url). Pairing trades the token once for a credential that lasts
 * at most 30 minutes; every connection accepts only the pinned certificate.
 */
final class LanCodexSession {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    static final long MAX_LIFETIME_MS = 30L * 60L * 1000L;

    static final class Endpoint {
        final String host;
        final int port;
        /**
         * The decoded pin: 43 base64url characters give the 32 bytes of a SHA-256 digest.
         */
        private final byte[] pin;

        Endpoint(String host, int port, byte[] pin) {
            this.host = host;
            this.port = port;
            this.pin = pin;
        }

        String url(String path) {
            return "https://" + host + ":" + port + path;
        }

        /** An HTTPS connection that trusts the pinned certificate alone. */
        HttpURLConnection open(URL url) throws IOException {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Installed before the connection is opened, so the handshake uses only the pinned
            // trust manager.
            connection.setSSLSocketFactory(pinnedFactory());
            // The pin identifies the computer; its self-signed certificate names no host.
            connection.setHostnameVerifier((name, session) -> true);
            return connection;
        }

        private SSLSocketFactory pinnedFactory() throws IOException {
            X509TrustManager pinned = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    // The phone only acts as a client here, so any client-certificate check is
                    // refused.
                    throw new CertificateException("client certificates are not accepted");
                }

                @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    try {
                        // Only the leaf certificate chain[0] is hashed, and the rest of the chain
                        // is ignored. An empty chain or an encoding failure lands in the catch and
                        // rejects the handshake.
                        byte[] seen = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                        // MessageDigest.isEqual compares the whole digest without stopping at the
                        // first differing byte.
                        if (MessageDigest.isEqual(seen, pin)) return;
                    } catch (Exception unreadable) {
                        throw new CertificateException("LAN_TLS_REJECTED", unreadable);
                    }
                    throw new CertificateException("LAN_TLS_REJECTED");
                }

                @Override public X509Certificate[] getAcceptedIssuers() {
                    // No issuers are advertised, since trust comes from the hash alone.
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; a null SecureRandom
                // takes the platform default.
                context.init(null, new TrustManager[]{pinned}, null);
                return context.getSocketFactory();
            } catch (Exception unavailable) {
                // Because this is an IOException and not an SSLException, pair reports a failure
                // here as LAN_NETWORK_ERROR.
                throw new IOException("LAN_TLS_REJECTED", unavailable);
            }
        }
    }

    final Endpoint endpoint;
    private final String credential;
    /**
     * created and expires are both on SystemClock.elapsedRealtime, the clock pair and its callers
     * pass in.
     */
    private final long created;
    private final long expires;

    private LanCodexSession(Endpoint endpoint, String credential, long created, long expires) {
        this.endpoint = endpoint;
        this.credential = credential;
        this.created = created;
        this.expires = expires;
    }

    synchronized String credential(long now) {
        // The valid window is [created, expires). For example, created 1,000 with a 600,000 ms
        // lifetime gives expires 601,000, and credential(601,000) throws. A now earlier than
        // created throws as well.
        if (now < created || now >= expires) throw new IllegalStateException("LAN_PAIRING_EXPIRED");
        return credential;
    }

    static Endpoint endpoint(String code) {
        // The -1 limit keeps trailing empty fields, so "lan1:h:1234:t:" splits into five parts and
        // fails the pin check instead of splitting into four. A null code gives zero parts.
        String[] parts = code == null ? new String[0] : code.trim().split(":", -1);
        // Host is letters, digits, dots and hyphens; port has four or five digits; token and pin
        // are each 43 base64url characters.
        if (parts.length != 5 || !"lan1".equals(parts[0])
                || !parts[1].matches("[A-Za-z0-9.-]{1,253}") || !parts[2].matches("[0-9]{4,5}")
                || !parts[3].matches("[A-Za-z0-9_-]{43}") || !parts[4].matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("LAN_PAIRING_INVALID");
        }
        int port = Integer.parseInt(parts[2]);
        // The regex still lets through values such as 99999 or 1000, so the range check rejects
        // anything outside 1024–65535.
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("LAN_PAIRING_INVALID");
        return new Endpoint(parts[1], port, Base64.getUrlDecoder().decode(parts[4]));
    }

    /** Exchanges the code's one-time token for a credential; blocks, so call it off the main thread. */
    static LanCodexSession pair(String code) throws Exception {
        Endpoint endpoint = endpoint(code);
        // endpoint() has already validated five non-empty parts, so index 3 exists.
        String token = code.trim().split(":")[3];
        // Taken before the request, so network time counts against the credential's lifetime.
        long started = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        try {
            connection = endpoint.open(new URL(endpoint.url("/pair")));
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // A redirect reply is not followed; its 3xx status falls to pairingError's default.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IllegalStateException(pairingError(status));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The reply is capped at 16,384 bytes. With 16,000 bytes stored and a
                    // 1,024-byte read, 17,024 exceeds the cap and pairing fails.
                    if (output.size() + read > 16384) throw new IllegalStateException("LAN_PAIRING_RESPONSE_INVALID");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject reply;
            try {
                reply = new JSONObject(output.toString("UTF-8"));
            } catch (Exception invalid) {
                throw new IllegalStateException("LAN_PAIRING_RESPONSE_INVALID");
            }
            String credential = reply.optString("credential");
            // A missing credential reads as "" and fails the pattern; a missing expires_in_ms
            // reads as -1 and fails the lifetime check.
            long lifetime = reply.optLong("expires_in_ms", -1);
            if (!credential.matches("[A-Za-z0-9._~+/=-]{16,512}") || lifetime <= 0) {
                throw new IllegalStateException("LAN_PAIRING_RESPONSE_INVALID");
            }
            // Measured from before the request, and never past the 30 minutes the form promises.
            return new LanCodexSession(endpoint, credential, started,
                    started + Math.min(lifetime, MAX_LIFETIME_MS));
        } catch (SSLException rejected) {
            // SSLException and SocketTimeoutException are IOException subclasses, so they must be
            // caught before it; a pin mismatch in checkServerTrusted arrives here as a handshake
            // exception.
            throw new IllegalStateException("LAN_TLS_REJECTED");
        } catch (SocketTimeoutException slow) {
            throw new IllegalStateException("LAN_TIMEOUT");
        } catch (IOException unreachable) {
            throw new IllegalStateException("LAN_NETWORK_ERROR");
        } finally {
            // Runs on every path, including the ones that throw.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Statuses not listed here, 3xx and 500 among them, read as an invalid response.
     */
    private static String pairingError(int status) {
        switch (status) {
            case 401: return "LAN_PAIRING_INVALID";
            case 403: return "LAN_DEVICE_REJECTED";
            case 409: return "LAN_PAIR_ALREADY_USED";
            case 410: return "LAN_PAIRING_EXPIRED";
            case 423: return "LAN_BRIDGE_BUSY";
            case 429: return "LAN_UNEXPECTED_429";
            case 503: return "LAN_RUNTIME_UNAVAILABLE";
            default: return "LAN_PAIRING_RESPONSE_INVALID";
        }
    }
}
