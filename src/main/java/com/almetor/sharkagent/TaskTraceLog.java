/*
 * Turns request-scoped diagnostic events into one-line JSON records, only when
 * InternalBuildEntry.isFunctionalBuild() is true. Each record method checks its input and builds a
 * line. enqueue logs the line to logcat and hands it to one background thread, and write then adds
 * it to a size-capped file in the app's files directory. enqueue and write catch their own
 * exceptions and log a warning.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TaskTraceLog {
    private static final int MAX_FILE_BYTES = 262_144;
    /**
     * One daemon thread handles all file writes in order, so lines never interleave. When 128
     * lines are waiting, DiscardOldestPolicy drops the oldest waiting line to admit the new one.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(128),
            task -> {
                Thread thread = new Thread(task, "shark-trace-writer");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    private TaskTraceLog() {
        // utility class
    }

    static void record(Context context, String requestId, String event) {
        if (!AgentTraceEvent.validId(requestId) || event == null || !event.matches("[A-Z_]{3,40}")) {
            return; // only well-formed ids and event names are written into the JSON line
        }
        String line = "{\"request_id\":\"" + requestId + "\",\"event\":\"" + event
                + "\",\"time_ms\":" + System.currentTimeMillis() + "}";
        enqueue(context, line);
    }

    static void recordX(Context context, String requestId, XPostDiagnostic diagnostic) {
        if (!InternalBuildEntry.isFunctionalBuild() || !AgentTraceEvent.validId(requestId)) return;
        Log.i("SharkXProbe", diagnostic.line());
        // The event name is X_OBSERVE_ plus the code's name, and it must still pass record's
        // uppercase 3-to-40 character check to be written.
        record(context, requestId, "X_OBSERVE_" + diagnostic.code.name());
    }

    static void recordModel(Context context, String requestId, ModelDiagnostic diagnostic) {
        if (!AgentTraceEvent.validId(requestId) || diagnostic == null) return;
        try {
            String line = diagnostic.toJson().put("request_id", requestId).put("event", "MODEL_FAILURE")
                    .put("time_ms", System.currentTimeMillis()).toString();
            enqueue(context, line);
        } catch (Exception ignored) {
            // Tracing failures are ignored.
        }
    }

    static void recordBudget(Context context, String requestId, int timeoutMs) {
        if (!AgentTraceEvent.validId(requestId) || timeoutMs < 1 || timeoutMs > 300_000) return;
        enqueue(context, "{\"request_id\":\"" + requestId + "\",\"event\":\"MODEL_BUDGET\",\"timeout_ms\":"
                + timeoutMs + ",\"time_ms\":" + System.currentTimeMillis() + "}");
    }

    private static void enqueue(Context context, String line) {
        if (!InternalBuildEntry.isFunctionalBuild()) return;
        Log.i("SharkTrace", line);
        try {
            // The queued task captures only the application context, not the caller's context.
            Context application = context.getApplicationContext();
            WRITER.execute(() -> write(application, line));
        } catch (Exception ignored) {
            Log.w("SharkTrace", "LOCAL_TRACE_WRITE_FAILED");
        }
    }

    private static void write(Context context, String line) {
        try {
            File dir = new File(context.getFilesDir(), "diagnostics");
            // Only the single diagnostics directory is created; if that fails, the line is
            // dropped.
            if (!dir.isDirectory() && !dir.mkdir()) return;
            File file = new File(dir, "task-events.jsonl");
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            // Past the cap, the file is overwritten with just this line: at 262,100 bytes, a
            // 100-byte line gives 262,200 > 262,144, so append is false.
            boolean append = file.length() + bytes.length <= MAX_FILE_BYTES;
            try (FileOutputStream out = new FileOutputStream(file, append)) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            Log.w("SharkTrace", "LOCAL_TRACE_WRITE_FAILED");
        }
    }
}
