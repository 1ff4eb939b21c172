/*
 * Uploads a recorded audio file to an OpenAI-compatible transcription endpoint as a multipart form
 * and turns the verbose JSON reply into caption segments through SpeechCaptions. Config checks and
 * normalises the address, model and key once. transcribe builds the whole request in memory, opens
 * the connection through the injected opener and maps HTTP and I/O failures to ASR codes. close()
 * may run on another thread: it sets closed and disconnects the active connection, so a blocked
 * upload fails and is reported as cancelled. savedKey decides which key survives an edit of the
 * settings.
 */
package com.almetor.sharkagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The speech recognition service: an OpenAI-compatible audio transcription endpoint. */
final class SpeechRecognition {
    /**
     * Used when the configured model is blank.
     */
    static final String DEFAULT_MODEL = "whisper-1";

    /** A validated service address, model and key; every failure is ASR_CONFIG_INVALID. */
    static final class Config {
        final String base;
        final String model;
        final String key;
        /** Named in the upload consent, so the user sees where the audio goes. */
        final String host;

        Config(String base, String model, String key) {
            // Null and surrounding whitespace are treated alike, so null becomes an empty string.
            String cleanBase = base == null ? "" : base.trim();
            String cleanModel = model == null ? "" : model.trim();
            String cleanKey = key == null ? "" : key.trim();
            URI uri;
            try {
                uri = new URI(cleanBase);
            } catch (Exception invalid) {
                throw SpeechCaptions.error("ASR_CONFIG_INVALID");
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // Only http or https with a host and no user info pass. The length caps are 500, 200
            // and 4096 characters, and the model and key must hold no line break or NUL because
            // they go into form fields and a header.
            if (!(scheme.equals("https") || scheme.equals("http")) || uri.getHost() == null
                    || uri.getUserInfo() != null || cleanBase.length() > 500
                    || cleanModel.length() > 200 || cleanKey.length() > 4096
                    || !singleLine(cleanModel) || !singleLine(cleanKey)) {
                throw SpeechCaptions.error("ASR_CONFIG_INVALID");
            }
            // Trailing slashes are stripped so the path join below has exactly one slash: a base
            // ending in "/v1//" ends in "/v1".
            this.base = cleanBase.replaceAll("/+$", "");
            this.model = cleanModel.isEmpty() ? DEFAULT_MODEL : cleanModel;
            this.key = cleanKey;
            // The lower-cased host is what the upload consent names.
            this.host = uri.getHost().toLowerCase(Locale.ROOT);
        }

        private static boolean singleLine(String value) {
            return value.indexOf('\n') < 0 && value.indexOf('\r') < 0 && value.indexOf('\0') < 0;
        }
    }

    private final Config config;
    private final NativeModelTransport.Opener opener;
    /**
     * Volatile so close() on another thread sees the connection set by transcribe.
     */
    private volatile HttpURLConnection active;
    private volatile boolean closed;

    SpeechRecognition(Config config, NativeModelTransport.Opener opener) {
        this.config = config;
        this.opener = opener;
    }

    /**
     * Uploads one audio chunk to {base}/audio/transcriptions and returns its segments on the
     * video's timeline. Codes: ASR_UNSUPPORTED when the service offers no transcription,
     * ASR_TIMEOUT, ASR_CANCELLED after close(), ASR_FAILED or ASR_INVALID_RESPONSE otherwise.
     */
    List<SpeechCaptions.Segment> transcribe(File audio, int video, long offsetMs, long durationMs,
                                            int timeoutMs) throws Exception {
        // A non-positive time budget fails before any file is read.
        if (timeoutMs <= 0) throw SpeechCaptions.error("ASR_TIMEOUT");
        // A random boundary per request keeps it distinct from the parts it separates.
        String boundary = "shark-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, boundary, "model", null, config.model.getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "response_format", null, "verbose_json".getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "timestamp_granularities[]", null, "segment".getBytes(StandardCharsets.UTF_8));
        // The whole audio file is read into memory so the body length is known up front.
        part(body, boundary, "file", audio.getName(), Files.readAllBytes(audio.toPath()));
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = null;
        try {
            // A close() that came before this point cancels without opening a connection.
            if (closed) throw SpeechCaptions.error("ASR_CANCELLED");
            connection = opener.open(new URL(config.base + "/audio/transcriptions"));
            active = connection;
            // The connect timeout is capped at 15 s: a 60000 ms budget connects within 15000, a
            // 5000 ms budget within 5000.
            connection.setConnectTimeout(Math.min(15_000, timeoutMs));
            connection.setReadTimeout(timeoutMs);
            // A redirect is not followed, so the body and key go only to the configured address; a
            // 3xx reply then ends as ASR_FAILED.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (!config.key.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + config.key);
            connection.setDoOutput(true);
            // Streaming with the known length avoids buffering the body a second time inside the
            // connection.
            connection.setFixedLengthStreamingMode(body.size());
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            int status = connection.getResponseCode();
            // 404, 405 and 501 are taken to mean the service has no transcription endpoint.
            if (status == 404 || status == 405 || status == 501) throw SpeechCaptions.error("ASR_UNSUPPORTED");
            if (status != HttpURLConnection.HTTP_OK) throw SpeechCaptions.error("ASR_FAILED");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] block = new byte[8192];
                int count;
                while ((count = in.read(block)) != -1) {
                    // The reply is capped at 2,000,000 bytes and checked before each block is
                    // appended.
                    if (reply.size() + count > 2_000_000) throw SpeechCaptions.error("ASR_INVALID_RESPONSE");
                    reply.write(block, 0, count);
                }
            }
            return SpeechCaptions.parse(reply.toString("UTF-8"), video, offsetMs, durationMs);
        } catch (SocketTimeoutException slow) {
            // A timeout after close() is reported as a cancel, not as slowness.
            throw SpeechCaptions.error(closed ? "ASR_CANCELLED" : "ASR_TIMEOUT");
        } catch (IOException failed) {
            // The disconnect from close() surfaces here as an IOException and becomes
            // ASR_CANCELLED.
            throw SpeechCaptions.error(closed ? "ASR_CANCELLED" : "ASR_FAILED");
        } finally {
            // Cleared before disconnecting, so a late close() has no finished connection to touch.
            active = null;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Writes one form part; a part with a file name also carries an audio/mp4 content type.
     */
    private static void part(ByteArrayOutputStream body, String boundary, String name, String file,
                             byte[] content) throws IOException {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: audio/mp4") + "\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Aborts a running upload; may be called from any thread. */
    void close() {
        closed = true;
        HttpURLConnection running = active;
        if (running != null) running.disconnect();
    }

    /**
     * A new entry wins; a blank entry keeps the saved key only for the same service, so a key is
     * never sent to another address.
     */
    static String savedKey(String base, String previousBase, String previousKey, String entry) {
        String typed = entry == null ? "" : entry.trim();
        if (!typed.isEmpty()) return typed;
        String clean = base == null ? "" : base.trim();
        return !clean.isEmpty() && clean.equals(previousBase) && previousKey != null ? previousKey : "";
    }
}
