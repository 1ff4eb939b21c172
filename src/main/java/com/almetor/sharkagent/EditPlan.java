/*
 * Parses and validates a JSON edit manifest into an immutable plan of source clips, timed
 * captions, optional background music and output settings. Any broken rule, including malformed
 * JSON, throws IllegalArgumentException with the message EDIT_PLAN_ plus a code. Clips are read
 * first because their summed length bounds caption times. Music is checked against a track length
 * given by the caller, and Music.clips later tiles the track over the whole video.
 * withSpeechCaptions returns a new plan instead of changing this one.
 */
package com.almetor.sharkagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict, transport-independent edit manifest. */
final class EditPlan {
    /**
     * Limits enforced by parse: at most 20 clips and 30 captions, captions up to 60 characters,
     * 180 seconds in total, and each clip at least 300 ms long.
     */
    static final int MAX_CLIPS = 20;
    static final int MAX_CAPTIONS = 30;
    static final int MAX_CAPTION_CHARS = 60;
    static final long MAX_TOTAL_MS = 180_000L;
    static final long MIN_CLIP_MS = 300L;

    /**
     * The ratio is width over height, so portrait is 720/1280 = 0.5625 and landscape is 1280/720,
     * about 1.78.
     */
    enum Aspect {
        PORTRAIT_9_16(0.5625f, 720, 1280),
        SQUARE_1_1(1f, 720, 720),
        LANDSCAPE_16_9(16f / 9f, 1280, 720);

        final float ratio;
        final int width;
        final int height;
        Aspect(float ratio, int width, int height) {
            this.ratio = ratio; this.width = width; this.height = height;
        }
    }

    /**
     * A span of one source in milliseconds; when built by parse, start is non-negative and the
     * span lasts at least MIN_CLIP_MS.
     */
    static final class Clip {
        final String source;
        final long startMs;
        final long endMs;
        Clip(String source, long startMs, long endMs) {
            this.source = source; this.startMs = startMs; this.endMs = endMs;
        }
        long durationMs() { return endMs - startMs; }
    }

    /**
     * Caption times are on the output timeline, and parse requires 0 ≤ start < end ≤ the summed
     * clip length.
     */
    static final class Caption {
        final String text;
        final long startMs;
        final long endMs;
        Caption(String text, long startMs, long endMs) {
            this.text = text; this.startMs = startMs; this.endMs = endMs;
        }
    }

    /**
     * Background track: startMs is the offset into the track; parse keeps volume in [0, 1] and
     * fadeOutMs in [0, 3000].
     */
    static final class Music {
        final String source;
        final long startMs;
        final float volume;
        final long fadeOutMs;

        Music(String source, long startMs, float volume, long fadeOutMs) {
            this.source = source;
            this.startMs = startMs;
            this.volume = volume;
            this.fadeOutMs = fadeOutMs;
        }

        /**
         * Covers totalMs by repeating the track from startMs, each piece as long as the time still
         * needed or the rest of the track, whichever is shorter. Example: total 50000, track 20000
         * and start 5000 give three 15000 ms pieces and one 5000 ms piece. The start check keeps
         * every piece longer than zero so the loop ends, and a totalMs of zero or less yields an
         * empty list.
         */
        List<Clip> clips(long totalMs, long musicDurationMs) {
            if (startMs < 0 || startMs >= musicDurationMs) {
                throw invalid("MUSIC_START");
            }
            List<Clip> result = new ArrayList<>();
            long remaining = totalMs;
            while (remaining > 0) {
                long duration = Math.min(remaining, musicDurationMs - startMs);
                result.add(new Clip(source, startMs, startMs + duration));
                remaining -= duration;
            }
            return result;
        }
    }

    final List<Clip> clips;
    final List<Caption> captions;
    final Aspect aspect;
    final boolean keepAudio;
    final Music music;
    final float originalVolume;
    final boolean captionsFromSpeech;

    /**
     * Wraps the given lists without copying, so callers hand over lists they no longer change;
     * parse and withSpeechCaptions pass fresh ones.
     */
    private EditPlan(
            List<Clip> clips,
            List<Caption> captions,
            Aspect aspect,
            boolean keepAudio,
            Music music,
            float originalVolume,
            boolean captionsFromSpeech
    ) {
        this.clips = Collections.unmodifiableList(clips);
        this.captions = Collections.unmodifiableList(captions);
        this.aspect = aspect;
        this.keepAudio = keepAudio;
        this.music = music;
        this.originalVolume = originalVolume;
        this.captionsFromSpeech = captionsFromSpeech;
    }

    /**
     * Copies the given captions and marks them as speech-derived, keeping every other setting.
     */
    EditPlan withSpeechCaptions(List<Caption> speechCaptions) {
        return new EditPlan(
                clips, new ArrayList<>(speechCaptions), aspect, keepAudio,
                music, originalVolume, true);
    }

    long totalMs() {
        long total = 0L;
        for (Clip clip : clips) total += clip.durationMs();
        return total;
    }

    /**
     * Long.MAX_VALUE as the track length lets any non-negative music start pass.
     */
    static EditPlan parse(String json) {
        return parse(json, Long.MAX_VALUE);
    }

    static EditPlan parse(String json, long musicDurationMs) {
        // Rejects null and manifests over 20,000 characters before any JSON parsing.
        if (json == null || json.length() > 20_000) throw invalid("PLAN_SIZE");
        try {
            JSONObject root = new JSONObject(json);
            JSONArray rawClips = root.optJSONArray("clips");
            if (rawClips == null || rawClips.length() < 1 || rawClips.length() > MAX_CLIPS) {
                throw invalid("CLIP_COUNT");
            }
            List<Clip> clips = new ArrayList<>();
            long total = 0L;
            for (int i = 0; i < rawClips.length(); i++) {
                JSONObject raw = rawClips.optJSONObject(i);
                if (raw == null) throw invalid("CLIP_TYPE");
                String source = safeSource(raw.optString("source", ""));
                // Absent times default to -1, so they fail the range check below.
                long start = raw.optLong("start_ms", -1L);
                long end = raw.optLong("end_ms", -1L);
                // Example: start 1000 and end 1200 is 200 ms, under MIN_CLIP_MS, so the result is
                // CLIP_RANGE.
                if (start < 0 || end - start < MIN_CLIP_MS) throw invalid("CLIP_RANGE");
                clips.add(new Clip(source, start, end));
                total += end - start;
                // The running total is checked after each clip, so the first clip that goes past
                // 180000 ms causes the failure.
                if (total > MAX_TOTAL_MS) throw invalid("TOTAL_TOO_LONG");
            }

            List<Caption> captions = new ArrayList<>();
            JSONArray rawCaptions = root.optJSONArray("captions");
            if (rawCaptions != null) {
                if (rawCaptions.length() > MAX_CAPTIONS) throw invalid("CAPTION_COUNT");
                for (int i = 0; i < rawCaptions.length(); i++) {
                    JSONObject raw = rawCaptions.optJSONObject(i);
                    if (raw == null) throw invalid("CAPTION_TYPE");
                    String text = raw.optString("text", "").trim();
                    long start = raw.optLong("start_ms", -1L);
                    long end = raw.optLong("end_ms", -1L);
                    // Text is trimmed first, then it must be non-empty, at most 60 characters long
                    // and free of control characters such as newlines.
                    if (text.isEmpty() || text.length() > MAX_CAPTION_CHARS || text.matches("(?s).*\\p{Cntrl}.*")) {
                        throw invalid("CAPTION_TEXT");
                    }
                    if (start < 0 || end <= start || end > total) throw invalid("CAPTION_TIME");
                    captions.add(new Caption(text, start, end));
                }
            }
            float originalVolume = volume(root, "original_volume", 1f, "ORIGINAL_VOLUME");
            Music music = null;
            // A music key that is present but not an object, including JSON null, fails as
            // MUSIC_TYPE; an absent key means no music.
            if (root.has("music")) {
                JSONObject raw = root.optJSONObject("music");
                if (raw == null) throw invalid("MUSIC_TYPE");
                String source = safeSource(raw.optString("source", ""));
                // Unlike clips, music must be an app file path, not a content URI.
                if (!source.startsWith("/")) throw invalid("SOURCE");
                long start = integer(raw, "start_ms", 0L, "MUSIC_START");
                if (start < 0 || start >= musicDurationMs) throw invalid("MUSIC_START");
                // integer accepts whole-valued numbers only; fade-out defaults to 1000 ms and is
                // capped at 3000.
                long fadeOut = integer(raw, "fade_out_ms", 1_000L, "MUSIC_FADE");
                if (fadeOut < 0 || fadeOut > 3_000L) throw invalid("MUSIC_FADE");
                music = new Music(source, start, volume(raw, "volume", 0.30f, "MUSIC_VOLUME"), fadeOut);
            }
            // Defaults: aspect 9:16, keep_audio true, captions_from_speech false.
            return new EditPlan(
                    clips, captions, aspect(root.optString("aspect", "9:16")),
                    root.optBoolean("keep_audio", true), music, originalVolume,
                    root.optBoolean("captions_from_speech", false));
        } catch (JSONException error) {
            // Only org.json errors become PLAN_JSON; the codes thrown above pass through
            // unchanged.
            throw invalid("PLAN_JSON");
        }
    }

    /**
     * Reads an optional number in [0, 1]; a present but non-numeric value becomes NaN and fails,
     * and so do values such as 1.5 or -0.1.
     */
    private static float volume(JSONObject root, String name, float fallback, String code) {
        double value = root.has(name) ? root.optDouble(name, Double.NaN) : fallback;
        if (!Double.isFinite(value) || value < 0d || value > 1d) throw invalid(code);
        return (float) value;
    }

    /**
     * Reads an optional non-negative whole number, accepting 1500 or 1500.0 but not 1500.5 or NaN.
     */
    private static long integer(JSONObject root, String name, long fallback, String code) {
        double value = root.has(name) ? root.optDouble(name, Double.NaN) : fallback;
        if (!Double.isFinite(value) || value < 0d || value >= Long.MAX_VALUE
                || value != Math.floor(value)) {
            throw invalid(code);
        }
        return (long) value;
    }

    /**
     * Only the exact strings 9:16, 1:1 and 16:9 are accepted; other spellings such as 9x16 throw
     * ASPECT.
     */
    private static Aspect aspect(String value) {
        switch (value) {
            case "9:16":
                return Aspect.PORTRAIT_9_16;
            case "1:1":
                return Aspect.SQUARE_1_1;
            case "16:9":
                return Aspect.LANDSCAPE_16_9;
            default:
                throw invalid("ASPECT");
        }
    }

    /**
     * Accepts a trimmed media-store content URI or an absolute path not starting with //, up to
     * 512 characters, with no "..", NUL, backslash, "?" or "#". Example: /data/x/../y is rejected
     * because of the "..".
     */
    private static String safeSource(String value) {
        String source = value == null ? "" : value.trim();
        boolean contentUri = source.startsWith("content://media/");
        boolean appFile = source.startsWith("/") && !source.startsWith("//");
        if (source.isEmpty() || source.length() > 512 || (!contentUri && !appFile)
                || source.contains("..") || source.contains("\0")
                || source.contains("\\") || source.contains("?") || source.contains("#")) {
            throw invalid("SOURCE");
        }
        return source;
    }

    /**
     * Builds the exception without throwing it, so callers write throw invalid(...).
     */
    private static IllegalArgumentException invalid(String code) {
        return new IllegalArgumentException("EDIT_PLAN_" + code);
    }
}
