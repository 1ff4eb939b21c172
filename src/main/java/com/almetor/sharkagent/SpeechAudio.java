/*
 * Turns the audio of each source video into AAC chunk files in a private cache directory, each
 * tagged with its 1-based video number, start offset and length in milliseconds. extract() first
 * probes every source so the combined duration is checked before any work. It then transcodes
 * non-AAC audio through a Media3 Transformer started on the main looper, and remux() copies
 * samples into MPEG-4 files split by size and sample count. Every loop and wait calls check(), so
 * close() or an exhausted remainingMs budget stops the work, and close() also cancels a running
 * export and deletes the directory with all chunks.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class SpeechAudio implements AutoCloseable {
    private final Context context;
    private final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds left in the caller's time budget; check() fails with ASR_TIMEOUT once this
     * reaches zero or below.
     */
    private final LongSupplier remainingMs;
    private final Consumer<String> trace;
    /**
     * Written by a task on the main looper in convert() and read by close() from any thread, hence
     * volatile.
     */
    private volatile Transformer transformer;
    /**
     * Set by close(); from then on check() throws ASR_CANCELLED, so a closed instance cannot be
     * reused.
     */
    private volatile boolean closed;

    SpeechAudio(Context context, LongSupplier remainingMs, Consumer<String> trace) {
        this.context = context.getApplicationContext();
        this.remainingMs = remainingMs;
        this.trace = trace;
        // A random directory name keeps concurrent instances from sharing or deleting each other's
        // files; the directory is only created in newFile().
        directory = new File(context.getCacheDir(), "asr_" + UUID.randomUUID());
    }

    /**
     * Returns chunks in source order, and their files stay in the directory until close(). On any
     * failure the instance is closed, which deletes every file made so far. The error is narrowed
     * to ASR_TOO_LONG, ASR_CANCELLED or ASR_TIMEOUT when the message is one of those, and is
     * ASR_AUDIO_INVALID otherwise.
     */
    List<Chunk> extract(List<EditRequest.Video> videos) {
        try {
            check();
            List<Track> tracks = new ArrayList<>();
            long[] durations = new long[videos.size()];
            // The first pass only reads track formats, so a set of videos that is too long is
            // rejected before any transcoding or copying.
            for (int i = 0; i < videos.size(); i++) {
                check();
                if (!VideoEditor.sourceAllowed(context, videos.get(i).path)) {
                    throw SpeechCaptions.error("ASR_AUDIO_INVALID");
                }
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(videos.get(i).path);
                    Track track = audioTrack(extractor, videos.get(i).durationMs);
                    if (track != null) {
                        trace.accept("ASR_AUDIO_TRACK_FOUND");
                    }
                    tracks.add(track);
                    // A video without an audio track keeps a null slot and adds 0 ms, so the
                    // second pass still lines up with the videos by index.
                    durations[i] = track == null ? 0 : track.durationMs;
                } finally {
                    extractor.release();
                }
            }
            SpeechCaptions.checkDuration(durations);
            List<Chunk> result = new ArrayList<>();
            for (int i = 0; i < videos.size(); i++) {
                check();
                Track track = tracks.get(i);
                // Missing audio is only traced, not treated as an error; such a video produces no
                // chunks.
                if (track == null) {
                    checkChunks(false, 0, trace);
                    continue;
                }
                String source = videos.get(i).path;
                File converted = null;
                // remux() copies compressed samples unchanged and accepts only AAC, so other
                // codecs are first transcoded into a temporary AAC file.
                if (!track.aac()) {
                    converted = newFile();
                    convert(source, converted);
                    source = converted.getAbsolutePath();
                }
                // i + 1 makes the video number 1-based, the same numbering SpeechCaptions.map()
                // derives from the video list.
                List<Chunk> chunks = remux(source, i + 1, track.durationMs);
                checkChunks(true, chunks.size(), trace);
                result.addAll(chunks);
                // The transcoded file is no longer needed once its samples have been copied into
                // chunks.
                if (converted != null && converted.exists() && !converted.delete()) {
                    throw SpeechCaptions.error("ASR_CLEANUP_FAILED");
                }
            }
            return result;
        } catch (Exception failure) {
            close();
            String message = failure.getMessage();
            throw SpeechCaptions.error("ASR_TOO_LONG".equals(message)
                    || "ASR_CANCELLED".equals(message)
                    || "ASR_TIMEOUT".equals(message) ? message : "ASR_AUDIO_INVALID");
        }
    }

    /**
     * An absent track is allowed, but a track that is present and produced no chunk counts as
     * invalid audio.
     */
    static void checkChunks(boolean hasAudioTrack, int count, Consumer<String> trace) {
        if (!hasAudioTrack) {
            trace.accept("ASR_AUDIO_TRACK_NONE");
        } else if (count == 0) {
            trace.accept("ASR_AUDIO_CHUNKS_ZERO");
            throw SpeechCaptions.error("ASR_AUDIO_INVALID");
        } else {
            trace.accept("ASR_AUDIO_CHUNKS_READY");
        }
    }

    /**
     * Picks the first track whose MIME type starts with "audio/"; any later audio tracks are
     * ignored.
     */
    private static Track audioTrack(MediaExtractor extractor, long fallbackMs) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) return new Track(i, format, fallbackMs);
        }
        return null;
    }

    /**
     * Reopens the file, which may be the transcoded copy, and writes its audio track into
     * successive chunk files. Each chunk ends at the time of the first sample of the next chunk,
     * and the last chunk ends at the track duration.
     */
    private List<Chunk> remux(String path, int video, long durationMs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        List<Chunk> chunks = new ArrayList<>();
        File output = null;
        try {
            extractor.setDataSource(path);
            Track track = audioTrack(extractor, durationMs);
            if (track == null || !track.aac()) {
                trace.accept("ASR_AUDIO_REMUX_TRACK_INVALID");
                throw SpeechCaptions.error("ASR_AUDIO_INVALID");
            }
            trace.accept("ASR_AUDIO_REMUX_STARTED");
            extractor.selectTrack(track.index);
            // The buffer is the declared maximum sample size clamped to 256 KiB through 4 MiB:
            // undeclared (0) gives 256 KiB, 1 MiB gives 1 MiB, and 8 MiB gives 4 MiB.
            int declared = track.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? track.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(256 * 1024, Math.min(declared, 4 * 1024 * 1024)));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long start = 0, bytes = 0; int muxTrack = -1;
            int samples = 0;
            for (;;) {
                check();
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                // A negative size marks the end of the stream; a negative sample time is clamped
                // to 0 so chunk offsets stay non-negative.
                if (size < 0) break;
                if (time < 0) time = 0;
                // A sample larger than the buffer, or an encrypted one, cannot be copied unchanged
                // and fails the whole extraction.
                if (size > buffer.capacity() || (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                    throw SpeechCaptions.error("ASR_AUDIO_INVALID");
                }
                // Close the current chunk once its payload or sample limit would be exceeded.
                if (muxer != null && SpeechCaptions.needsChunk(bytes, size, samples)) {
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                    chunks.add(chunk(output, video, start, time, durationMs));
                    bytes = 0;
                    samples = 0;
                }
                // A new chunk starts at the current sample time, and its samples are written
                // relative to that start, so each file begins at zero.
                if (muxer == null) {
                    start = time;
                    output = newFile();
                    muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    muxTrack = muxer.addTrack(track.format);
                    muxer.start();
                }
                info.set(0, size, time - start,
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(muxTrack, buffer, info);
                bytes += size;
                samples++;
                // advance() returning false is a second end-of-stream exit besides a negative read
                // size.
                if (!extractor.advance()) break;
            }
            // The last chunk gets the track duration, converted to microseconds, as its end;
            // chunk() clamps it back to durationMs.
            if (muxer != null) {
                muxer.stop();
                muxer.release();
                muxer = null;
                chunks.add(chunk(output, video, start, 1000L * durationMs, durationMs));
            }
            // An empty list is still returned; extract() then rejects it through checkChunks().
            if (chunks.isEmpty()) {
                trace.accept("ASR_AUDIO_SAMPLES_NONE");
            }
            return chunks;
        } finally {
            // A muxer is still open here only when an exception broke the loop; its release errors
            // are ignored so the extractor is still released.
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignored) { }
            }
            extractor.release();
        }
    }

    /**
     * Converts microsecond bounds to whole milliseconds and clamps the end to the track duration.
     * For example, startUs 1,500,000 and endUs 4,200,700 with durationMs 4,000 give offset 1,500
     * and length 2,500 ms. Empty, oversized or zero-length chunks are rejected.
     */
    static Chunk chunk(File file, int video, long startUs, long endUs, long durationMs) {
        long start = startUs / 1000L;
        long end = Math.min(durationMs, endUs / 1000L);
        if (file.length() <= 0 || file.length() > SpeechCaptions.MAX_FILE_BYTES || end <= start) {
            throw SpeechCaptions.error("ASR_AUDIO_INVALID");
        }
        return new Chunk(file, video, start, end - start);
    }

    /**
     * Exports the source with its video removed into an AAC file. A task on the main looper builds
     * and starts the Transformer, and its listener reports back through the latch and the
     * one-element success array. The calling thread waits in 100 ms steps so that cancellation or
     * timeout is noticed during the export.
     */
    private void convert(String source, File output) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] success = {false};
        main.post(() -> {
            // If close() ran before this task, no export starts and the final check() reports the
            // cancellation.
            if (closed) { done.countDown(); return; }
            try {
                transformer = new Transformer.Builder(context)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .addListener(new Transformer.Listener() {
                            @Override public void onCompleted(Composition c, ExportResult r) {
                                success[0] = true; done.countDown();
                            }
                            @Override public void onError(Composition c, ExportResult r, ExportException e) {
                                done.countDown();
                            }
                        }).build();
                transformer.start(new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(new File(source))))
                        .setRemoveVideo(true).build(), output.getAbsolutePath());
            } catch (Exception e) {
                done.countDown();
            }
        });
        while (!done.await(100, TimeUnit.MILLISECONDS)) check();
        // Checking once more after the latch opens lets a close() during the export take
        // precedence over a completed result.
        check();
        if (!success[0]) throw SpeechCaptions.error("ASR_AUDIO_INVALID");
    }

    /**
     * Synchronized with close(), so the check() inside sees closed and no directory is created
     * after close() has deleted it.
     */
    private synchronized File newFile() {
        check();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw SpeechCaptions.error("ASR_AUDIO_INVALID");
        }
        return new File(directory, UUID.randomUUID() + ".m4a");
    }

    private void check() {
        if (closed) throw SpeechCaptions.error("ASR_CANCELLED");
        if (remainingMs.getAsLong() <= 0) throw SpeechCaptions.error("ASR_TIMEOUT");
    }

    /**
     * May be called from any thread and more than once. A running export is cancelled on the main
     * looper, directly when already on it, and the files are deleted in either case.
     */
    @Override public synchronized void close() {
        closed = true;
        Transformer running = transformer;
        if (running != null) {
            Runnable cancel = () -> {
                try { running.cancel(); } catch (RuntimeException ignored) { }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) cancel.run();
            else main.post(cancel);
        }
        delete(directory);
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; failures are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        if (file.exists()) file.delete();
    }

    /**
     * One chunk file; offsetMs places it within its source video so transcript times can be
     * shifted back into that video.
     */
    static final class Chunk {
        final File file;
        final int video;
        final long offsetMs;
        final long durationMs;
        Chunk(File file, int video, long offsetMs, long durationMs) {
            this.file = file;
            this.video = video;
            this.offsetMs = offsetMs;
            this.durationMs = durationMs;
        }
    }

    private static final class Track {
        final int index;
        final MediaFormat format;
        final long durationMs;
        Track(int index, MediaFormat format, long fallbackMs) {
            this.index = index;
            this.format = format;
            // KEY_DURATION is in microseconds and is rounded up to milliseconds, e.g. 1,000,001 µs
            // becomes 1,001 ms; without it, the caller's duration for the video is used.
            this.durationMs = format.containsKey(MediaFormat.KEY_DURATION)
                    ? (format.getLong(MediaFormat.KEY_DURATION) + 999) / 1000 : fallbackMs;
        }
        boolean aac() { return MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME)); }
    }
}
