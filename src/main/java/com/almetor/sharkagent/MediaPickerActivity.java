/*
 * Lets the user pick one document of an allowed type, copies it into a Shark subfolder of shared
 * Downloads through MediaStore, and reports the outcome to SharkOverlayService. onCreate opens the
 * picker and onActivityResult passes the returned URI to stageInSharedDownloads, which applies a
 * size cap, writes a pending Downloads entry and then publishes it. Selection, cancellation and
 * failure all end in returnToShark.
 */
package com.almetor.sharkagent;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.io.OutputStream;

/** Lets the user pick one attachment and hands the staged copy back to SharkOverlayService. */
public final class MediaPickerActivity extends Activity {
    /**
     * Action names and extra keys are package-visible so the receiving service can match them;
     * EXTRA_PATH carries EditRequest.STAGED_DIR followed by the stored display name.
     */
    static final String ACTION_MEDIA_SELECTED = "com.almetor.sharkagent.MEDIA_SELECTED";
    static final String ACTION_MEDIA_CANCELLED = "com.almetor.sharkagent.MEDIA_CANCELLED";
    static final String ACTION_MEDIA_ERROR = "com.almetor.sharkagent.MEDIA_ERROR";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_MIME = "mime";
    static final String EXTRA_PATH = "path";
    static final String EXTRA_ERROR = "error";
    private static final int REQUEST_FILE = 2401;
    /**
     * General cap of 262,144,000 bytes (250 MiB); audio gets the 31,457,280-byte (30 MiB) cap
     * below, the limits quoted in the error text.
     */
    private static final long MAX_BYTES = 250L * 1024L * 1024L;
    private static final long MAX_AUDIO_BYTES = 30L * 1024L * 1024L;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A saved state means the activity is being recreated while the picker is already open, so
        // launching again would stack a second picker.
        if (b == null) {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*", "audio/*", "text/*", "application/pdf",
                    "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"});
            startActivityForResult(i, REQUEST_FILE);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_FILE) {
            return;
        }
        if (result != RESULT_OK || data == null || data.getData() == null) {
            returnToShark(new Intent(this, SharkOverlayService.class)
                    .setAction(ACTION_MEDIA_CANCELLED));
            return;
        }
        try {
            StagedMedia media = stageInSharedDownloads(data.getData());
            Intent selected = new Intent(this, SharkOverlayService.class)
                    .setAction(ACTION_MEDIA_SELECTED)
                    .putExtra(EXTRA_NAME, media.name)
                    .putExtra(EXTRA_MIME, media.mime)
                    .putExtra(EXTRA_PATH, media.path);
            returnToShark(selected);
        } catch (Exception ignored) {
            returnToShark(new Intent(this, SharkOverlayService.class)
                    .setAction(ACTION_MEDIA_ERROR)
                    .putExtra(EXTRA_ERROR,
                            "附件读取失败，请换一个不超过 250MB 的文件；音频仅支持 mp3、m4a、aac、wav、ogg、flac，且不超过 30MB。"));
        }
    }

    /** Streams the picked document into shared Downloads under a sanitized display name. */
    private StagedMedia stageInSharedDownloads(Uri source) throws Exception {
        // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING exist only from Android 10, so older
        // devices end up in the error path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IllegalStateException("Shared attachment staging requires Android 10+");
        }
        ContentResolver resolver = getContentResolver();
        String name = queryName(resolver, source);
        String mime = resolver.getType(source);
        if (mime == null || mime.trim().isEmpty()) {
            mime = "application/octet-stream";
        }
        // A file counts as audio when its MIME type starts with audio/ or its name passes
        // EditRequest.audioFileName; an audio MIME type with a name that fails that check is
        // rejected.
        boolean trustedAudio = mime.startsWith("audio/") || EditRequest.audioFileName(name);
        if (trustedAudio && !EditRequest.audioFileName(name)) {
            throw new IllegalArgumentException("Unsupported audio extension");
        }
        long byteLimit = trustedAudio ? MAX_AUDIO_BYTES : MAX_BYTES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, sanitizeName(name));
        values.put(MediaStore.Downloads.MIME_TYPE, mime);
        values.put(MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Shark");
        // IS_PENDING keeps the new entry hidden from other apps until the copy finishes and the
        // flag is cleared below.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri owned = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (owned == null) {
            throw new IllegalStateException("Could not create shared file");
        }
        // Stays false on every exception path, so the finally block deletes the partly written
        // entry.
        boolean complete = false;
        try {
            long total = 0L;
            try (InputStream input = resolver.openInputStream(source);
                    OutputStream output = resolver.openOutputStream(owned, "w")) {
                if (input == null || output == null) {
                    throw new IllegalStateException("Could not open attachment");
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The total is checked before each write, so at most byteLimit bytes reach the
                    // output; for audio, a read taking the total from 31,457,000 to 31,522,536
                    // throws before that chunk is written.
                    total += read;
                    if (total > byteLimit) {
                        throw new IllegalArgumentException("Attachment is too large");
                    }
                    output.write(buffer, 0, read);
                }
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(owned, values, null, null);
            // The name is read back from the stored entry rather than reused, so the returned path
            // follows what MediaStore recorded.
            String safeName = queryName(resolver, owned);
            String path = EditRequest.STAGED_DIR + safeName;
            complete = true;
            return new StagedMedia(safeName, mime, path);
        } finally {
            if (!complete) {
                resolver.delete(owned, null, null);
            }
        }
    }

    /**
     * Falls back to a timestamp-based name when the query gives a null cursor, no row or a blank
     * name.
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.trim().isEmpty()) {
                    return value;
                }
            }
        }
        return "素材-" + System.currentTimeMillis();
    }

    /**
     * Slashes of both kinds become underscores so the name cannot add folders, and the last 120
     * characters are kept so the extension survives: a 150-character name keeps characters 30
     * through 149.
     */
    private static String sanitizeName(String name) {
        String safe = name == null ? "素材" : name.replace('/', '_').replace('\\', '_').trim();
        if (safe.isEmpty()) {
            safe = "素材";
        }
        return safe.length() <= 120 ? safe : safe.substring(safe.length() - 120);
    }

    /**
     * Starts the service in the foreground with the outcome intent, then closes the activity.
     */
    private void returnToShark(Intent intent) {
        startForegroundService(intent);
        finish();
    }

    private static final class StagedMedia {
        final String name;
        final String mime;
        final String path;

        StagedMedia(String name, String mime, String path) {
            this.name = name;
            this.mime = mime;
            this.path = path;
        }
    }
}
