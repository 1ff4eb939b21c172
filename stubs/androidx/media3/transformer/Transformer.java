/*
 * Effects, remove flags and both mime-type setters are ignored here, though media3 applies them. A
 * second start during an export is not refused, whereas media3 throws.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media3-transformer renderer, which no registry serves. It does not encode: an
 * export writes the bytes of the composition's sources, one after another, to the output file,
 * then reports to its listeners on the main looper. A source that cannot be read ends in onError.
 */
public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult,
                             ExportException exportException) {
        }
    }

    private final Context context;
    private final List<Listener> listeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    private Transformer(Context context, List<Listener> listeners) {
        this.context = context;
        this.listeners = listeners;
    }

    public void start(EditedMediaItem item, String path) {
        start(new Composition.Builder(new EditedMediaItemSequence.Builder(ImmutableList.of(item)).build()).build(), path);
    }

    public void start(Composition composition, String path) {
        new Thread(() -> export(composition, path), "media3-stand-in-export").start();
    }

    /** Stops an export in progress; its listeners hear nothing more. */
    public void cancel() {
        cancelled = true;
    }

    private void export(Composition composition, String path) {
        long written = 0;
        try (OutputStream out = new FileOutputStream(path)) {
            for (EditedMediaItemSequence sequence : composition.sequences) {
                for (EditedMediaItem item : sequence.editedMediaItems) {
                    written += copy(item.mediaItem, out);
                }
            }
        } catch (IOException unreadable) {
            int code = unreadable instanceof FileNotFoundException
                    ? ExportException.ERROR_CODE_IO_FILE_NOT_FOUND : ExportException.ERROR_CODE_IO_UNSPECIFIED;
            ExportException error = new ExportException("Source unreadable", unreadable, code);
            ExportResult partial = new ExportResult(written);
            main.post(() -> {
                if (!cancelled) for (Listener listener : listeners) listener.onError(composition, partial, error);
            });
            return;
        }
        ExportResult result = new ExportResult(written);
        main.post(() -> {
            if (!cancelled) for (Listener listener : listeners) listener.onCompleted(composition, result);
        });
    }

    private long copy(MediaItem item, OutputStream out) throws IOException {
        Uri uri = item.localConfiguration == null ? null : item.localConfiguration.uri;
        if (uri == null) throw new FileNotFoundException("no source");
        long total = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] block = new byte[65536];
            int count;
            while (!cancelled && (count = in.read(block)) > 0) {
                out.write(block, 0, count);
                total += count;
            }
        }
        return total;
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(context, listeners);
        }
    }
}
