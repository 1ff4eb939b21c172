/*
 * Checks an edit plan's sources and output path, then builds a Media3 export on the main looper:
 * one sequence of trimmed clips, each scaled and cropped to the plan's aspect with captions burned
 * in where due, plus an optional parallel sequence of music clips. Results reach the caller
 * through Callback, and export error 7002 is restarted up to MAX_ATTEMPTS times, with elapsed time
 * counted from the first attempt. AudioGain supplies per-sample gain for both audio paths,
 * TimedCaptions picks the caption text per frame, and exportToGallery copies a finished file into
 * the shared Movies collection.
 */
package com.almetor.sharkagent;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.OverlaySettings;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.GainProcessor;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.effect.TextOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;
import java.util.List;

final class VideoEditor {
    /** Export attempts before a retryable export error is reported. */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * onDone receives the output file and milliseconds since the first attempt began; onError
     * receives a short code such as SOURCE_MISSING or EXPORT_<name>_AFTER_2.
     */
    interface Callback { void onDone(File output, long elapsedMs); void onError(String code); }

    private VideoEditor() {}

    static boolean sourceAllowed(Context context, String source) {
        // Media-store content URIs are accepted by prefix alone; any other source is treated as a
        // file path.
        if (source.startsWith("content://media/")) return true;
        try {
            // Canonical form resolves ".." segments and symlinks before the prefix test below.
            File path = new File(source).getCanonicalFile();
            File[] roots = {context.getFilesDir(), context.getCacheDir(),
                    context.getExternalFilesDir(null), new File(EditRequest.STAGED_DIR)};
            for (File root : roots) {
                // The added separator demands a path strictly inside a root: with root
                // /data/files, /data/files/a.mp4 passes but /data/files2/a.mp4 and the root itself
                // do not; null roots, such as an absent external files dir, are skipped.
                if (root != null && path.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                    return true;
            }
        } catch (java.io.IOException ignored) {
        }
        return false;
    }

    /** Render the plan: trimmed clips concatenated at the target aspect ratio
     *  (scaled to fill, excess cropped), captions burned in through a
     *  TextOverlay, optional BGM mixed over the cut. */
    static void run(Context context, EditPlan plan, File output, Callback callback) {
        Context appContext = context.getApplicationContext();
        // Validation stops at the first failing clip, and validation errors reach the callback
        // synchronously on the caller's thread.
        for (EditPlan.Clip clip : plan.clips) {
            if (!sourceAllowed(appContext, clip.source)) {
                callback.onError("SOURCE_NOT_ALLOWED");
                return;
            }
            // Content URIs can't be checked through File, so only file paths must exist as regular
            // files.
            if (!clip.source.startsWith("content://") && !new File(clip.source).isFile()) {
                callback.onError("SOURCE_MISSING");
                return;
            }
        }
        List<EditPlan.Clip> music = Collections.emptyList();
        if (plan.music != null) {
            String source = plan.music.source;
            if (!sourceAllowed(appContext, source)) {
                callback.onError("SOURCE_NOT_ALLOWED");
                return;
            }
            if (!new File(source).isFile()) {
                callback.onError("SOURCE_MISSING");
                return;
            }
            try {
                // Music clips are derived from the plan's total length and the track's own
                // duration; any exception here is reported as EDIT_AUDIO_UNREADABLE.
                music = plan.music.clips(plan.totalMs(), VideoFrames.audioMetadata(source).durationMs);
            } catch (Exception unreadable) {
                callback.onError("EDIT_AUDIO_UNREADABLE");
                return;
            }
        }

        File parent = output.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            callback.onError("OUTPUT_DIR");
            return;
        }
        // An existing file is removed first so the export writes to an empty path.
        if (output.exists() && !output.delete()) {
            callback.onError("OUTPUT_EXISTS");
            return;
        }

        Handler main = new Handler(Looper.getMainLooper());
        final List<EditPlan.Clip> chosenMusic = music;
        // Transformer is started from the main looper; the timestamp is taken when the post runs
        // and is carried unchanged through retries.
        main.post(() -> start(appContext, plan, chosenMusic, output, callback, 1, System.currentTimeMillis()));
    }

    private static void start(Context appContext, EditPlan plan, List<EditPlan.Clip> music,
                              File output, Callback callback, int attempt, long began) {
        try {
            ImmutableList.Builder<EditedMediaItem> videoClips = ImmutableList.builder();
            // Start of the current clip on the output timeline: for clips of 3000 and 5000 ms the
            // second starts at 3000, so a caption at 4000–6000 overlaps only the second.
            long timelineMs = 0;
            for (EditPlan.Clip clip : plan.clips) {
                Uri uri = clip.source.startsWith("content://")
                        ? Uri.parse(clip.source) : Uri.fromFile(new File(clip.source));
                MediaItem item = new MediaItem.Builder()
                        .setUri(uri)
                        .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(clip.startMs)
                                .setEndPositionMs(clip.endMs).build())
                        .build();
                ImmutableList.Builder<Effect> videoEffects = ImmutableList.builder();
                // Each clip is scaled to fill the plan's width and height with overflow cropped,
                // so sources of different shapes share one frame size.
                videoEffects.add(Presentation.createForWidthAndHeight(
                        plan.aspect.width, plan.aspect.height, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP));
                // Only clips whose span some caption touches get an overlay effect.
                if (TimedCaptions.overlaps(plan, timelineMs, clip.durationMs())) {
                    videoEffects.add(new OverlayEffect(ImmutableList.of(
                            new TimedCaptions(plan, timelineMs))));
                }
                ImmutableList<AudioProcessor> audioProcessors = ImmutableList.of();
                // The original track gets a gain processor only when kept at a non-unity volume;
                // with offset 0 and zero fade, AudioGain returns that volume for every sample.
                if (plan.keepAudio && plan.originalVolume != 1f) {
                    audioProcessors = ImmutableList.of(new GainProcessor(
                            new AudioGain(plan.originalVolume, 0, plan.totalMs(), 0)));
                }
                videoClips.add(new EditedMediaItem.Builder(item)
                        .setRemoveAudio(!plan.keepAudio)
                        .setEffects(new Effects(audioProcessors, videoEffects.build()))
                        .build());
                timelineMs += clip.durationMs();
            }
            EditedMediaItemSequence videoSequence = new EditedMediaItemSequence.Builder(videoClips.build()).build();
            Composition.Builder composition = new Composition.Builder(videoSequence);
            if (plan.music != null) {
                ImmutableList.Builder<EditedMediaItem> musicClips = ImmutableList.builder();
                // Running start of each music clip on the timeline, so its AudioGain places the
                // shared fade-out correctly.
                long offsetMs = 0;
                for (EditPlan.Clip clip : music) {
                    MediaItem item = new MediaItem.Builder()
                            .setUri(Uri.fromFile(new File(clip.source)))
                            .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                                    .setStartPositionMs(clip.startMs)
                                    .setEndPositionMs(clip.endMs).build())
                            .build();
                    AudioProcessor gain = new GainProcessor(new AudioGain(
                            plan.music.volume, offsetMs, plan.totalMs(), plan.music.fadeOutMs));
                    musicClips.add(new EditedMediaItem.Builder(item)
                            .setRemoveVideo(true)
                            .setEffects(new Effects(ImmutableList.of(gain), ImmutableList.of()))
                            .build());
                    offsetMs += clip.durationMs();
                }
                EditedMediaItemSequence musicSequence =
                        new EditedMediaItemSequence.Builder(musicClips.build()).build();
                // With a second sequence the composition plays the music alongside the video
                // rather than after it.
                composition = new Composition.Builder(videoSequence, musicSequence);
            }
            // Output is requested as H.264 video with AAC audio.
            Transformer transformer = new Transformer.Builder(appContext)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition finished, ExportResult result) {
                            callback.onDone(output, System.currentTimeMillis() - began);
                        }

                        @Override
                        public void onError(Composition failed,
                                            ExportResult partial, ExportException error) {
                            Throwable cause = error.getCause();
                            // The log records attempt, message, cause and how many bytes of
                            // partial output existed at failure.
                            Log.i("SharkEdit", "stage=FAIL_DETAIL attempt=" + attempt
                                    + " msg=" + error.getMessage()
                                    + " cause=" + (cause == null ? "-"
                                    : cause.getClass().getSimpleName() + ":" + cause.getMessage())
                                    + " bytes=" + output.length());
                            // Error 7002 is retried in-process after discarding the partial output.
                            if (error.errorCode == 7002
                                    && attempt < MAX_ATTEMPTS
                                    && (!output.exists() || output.delete())) {
                                Log.i("SharkEdit", "stage=RETRY attempt=" + (attempt + 1));
                                // The next attempt is posted to the main looper, so it starts
                                // after this listener returns, with the same music clips and start
                                // time.
                                new Handler(Looper.getMainLooper()).post(() ->
                                        start(appContext, plan, music, output, callback, attempt + 1, began));
                            } else {
                                // Non-retried errors carry the export error name, plus the attempt
                                // number once retries happened: a failure on the third attempt
                                // gives EXPORT_<name>_AFTER_3, a first-attempt failure just
                                // EXPORT_<name>.
                                callback.onError("EXPORT_" + error.getErrorCodeName()
                                        + (attempt > 1 ? "_AFTER_" + attempt : ""));
                            }
                        }
                    })
                    .build();
            // This only launches the export; the outcome arrives later through the listener.
            transformer.start(composition.build(), output.getAbsolutePath());
        } catch (RuntimeException failure) {
            // Exceptions while building or starting become START_ plus the class name, e.g.
            // START_IllegalArgumentException.
            callback.onError("START_" + failure.getClass().getSimpleName());
        }
    }

    /** Copy the finished cut into the public gallery (MediaStore) so it is
     *  visible to gallery apps; returns its content Uri. */
    static Uri exportToGallery(Context context, File video, String displayName) throws java.io.IOException {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices get an
        // IOException.
        if (android.os.Build.VERSION.SDK_INT < 29) throw new java.io.IOException("GALLERY_EXPORT_NEEDS_API_29");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_MOVIES + "/Shark");
        // A pending entry stays hidden from other apps until the flag is cleared after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = context.getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new java.io.IOException("GALLERY_INSERT");
        try (java.io.FileInputStream in = new java.io.FileInputStream(video);
             java.io.OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new java.io.IOException("GALLERY_OPEN");
            // Copies in 64 KiB blocks until read returns no more bytes.
            byte[] block = new byte[65536];
            int count;
            while ((count = in.read(block)) > 0) out.write(block, 0, count);
        } catch (java.io.IOException failed) {
            // A failed copy deletes the inserted row so no empty or partial entry is left in the
            // gallery.
            context.getContentResolver().delete(uri, null, null);
            throw failed;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, done, null, null);
        return uri;
    }

    /** Gain control for original audio and BGM, with a linear fade-out over
     *  the last fadeMs of the timeline. */
    static final class AudioGain implements GainProcessor.GainProvider {
        private final float volume;
        private final long offsetMs;
        private final long totalMs;
        private final long fadeMs;

        AudioGain(float volume, long offsetMs, long totalMs, long fadeOutMs) {
            this.volume = volume;
            this.offsetMs = offsetMs;
            this.totalMs = totalMs;
            // The fade never exceeds the timeline: a 5000 ms fade on a 3000 ms timeline spans all
            // 3000 ms.
            this.fadeMs = Math.min(fadeOutMs, totalMs);
        }

        @Override
        public float getGainFactorAtSamplePosition(long samplePosition, int sampleRate) {
            // Zero fade gives constant gain, the case the original-audio path uses.
            if (fadeMs == 0) return volume;
            // Timeline position in ms: offset 6000 at 48000 Hz and sample 96000 gives 8000; with
            // total 10000 and fade 2000 the factor is 1 there, 0.5 at 9000 ms, and 0 from the end
            // on.
            double atMs = offsetMs + samplePosition * 1000d / sampleRate;
            double remainingMs = totalMs - atMs;
            return volume * (float) Math.max(0, Math.min(1, remainingMs / fadeMs));
        }

        @Override
        public long isUnityUntil(long samplePosition, int sampleRate) {
            // Reports how far gain stays exactly 1 so the processor can skip work; any volume
            // other than 1 is never unity.
            if (volume != 1f) return C.TIME_UNSET;
            if (fadeMs == 0) return C.TIME_END_OF_SOURCE;
            long fadeStartMs = totalMs - fadeMs;
            // A clip starting after the fade began is never unity.
            if (offsetMs > fadeStartMs) return C.TIME_UNSET;
            // Example: total 10000, fade 2000, offset 0 at 48000 Hz gives fadeStartSample 384000,
            // so positions up to it report unity until 384001.
            long fadeStartSample = (fadeStartMs - offsetMs) * sampleRate / 1000;
            return samplePosition <= fadeStartSample
                    ? fadeStartSample + 1 : C.TIME_UNSET;
        }
    }

    /** Shows the caption whose time window covers the current frame; a
     *  transparent ideographic space stands in when none is due. */
    private static final class TimedCaptions extends TextOverlay {
        private final EditPlan plan;
        private final long offsetMs;
        private SpannableString[] rendered;
        /**
         * It uses the same 56 px size as real captions, and its zero-alpha colour makes it
         * invisible.
         */
        private static final SpannableString NONE = new SpannableString("　");
        static {
            NONE.setSpan(new ForegroundColorSpan(0x00000000), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            NONE.setSpan(new AbsoluteSizeSpan(56, false), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TimedCaptions(EditPlan plan, long offsetMs) {
            this.plan = plan;
            this.offsetMs = offsetMs;
        }

        /** True when any caption's time window intersects this clip at all. */
        static boolean overlaps(EditPlan plan, long offsetMs, long durationMs) {
            for (EditPlan.Caption caption : plan.captions) {
                // Windows are half-open: a caption at 8000–9000 does not touch a clip covering
                // 3000–8000, because its start must be below 8000.
                if (caption.startMs < offsetMs + durationMs && caption.endMs > offsetMs) return true;
            }
            return false;
        }

        private SpannableString render(int index) {
            // Spans are built once, on first use, for every caption and reused for later frames.
            if (rendered == null) {
                rendered = new SpannableString[plan.captions.size()];
                for (int i = 0; i < rendered.length; i++) {
                    // The padding spaces also carry the background, leaving a margin round white
                    // bold 56 px text on black at 0x99 alpha.
                    SpannableString text = new SpannableString(" " + plan.captions.get(i).text + " ");
                    int end = text.length();
                    text.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new BackgroundColorSpan(0x99000000), 0, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new AbsoluteSizeSpan(56, false), 0, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rendered[i] = text;
                }
            }
            return rendered[index];
        }

        @Override
        public SpannableString getText(long presentationTimeUs) {
            // Frame time in whole milliseconds is compared with caption times; the first caption
            // whose [start, end) holds it wins, so at exactly endMs that caption is gone.
            long ms = presentationTimeUs / 1000;
            for (int i = 0; i < plan.captions.size(); i++) {
                EditPlan.Caption caption = plan.captions.get(i);
                if (ms >= caption.startMs && ms < caption.endMs) return render(i);
            }
            return NONE;
        }

        @Override
        public OverlaySettings getOverlaySettings(long presentationTimeUs) {
            // Anchored toward the bottom of the frame.
            return new StaticOverlaySettings.Builder()
                    .setBackgroundFrameAnchor(0.0f, -0.62f)
                    .build();
        }
    }
}
