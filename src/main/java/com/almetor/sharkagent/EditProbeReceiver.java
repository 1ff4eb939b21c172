/*
 * Runs an edit from a broadcast. It reads edit-plan.json from the app's external files directory,
 * parses it with EditPlan and hands it to VideoEditor with edit-out.mp4 beside it as the output.
 * Each outcome is logged under the SharkEdit tag as a stage line, START, DONE or ERROR with a
 * code, so a run can be followed in the log.
 */
package com.almetor.sharkagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debug trigger that edits the plan stored in app-scoped external storage.
 * The broadcast must carry no extras, data or clip data; paths are never
 * taken from it.
 */
public final class EditProbeReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.almetor.sharkagent.debug.EDIT_PROBE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast with another action or with extras, data or clip data, so nothing
        // in the intent can change which files are used.
        if (intent == null || !ACTION.equals(intent.getAction())
                || intent.getExtras() != null || intent.getData() != null
                || intent.getClipData() != null) {
            return;
        }
        // Null when shared storage is unavailable, which is logged as NO_EXTERNAL_DIR.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            Log.i("SharkEdit", "stage=ERROR code=NO_EXTERNAL_DIR");
            return;
        }
        File planFile = new File(root, "edit-plan.json");
        File output = new File(root, "edit-out.mp4");
        try {
            // Parsed without a music track length, so only a negative music start is rejected
            // here.
            EditPlan plan = EditPlan.parse(new String(
                    Files.readAllBytes(planFile.toPath()),
                    StandardCharsets.UTF_8));
            Log.i("SharkEdit", "stage=START clips=" + plan.clips.size()
                    + " totalMs=" + plan.totalMs()
                    + " captions=" + plan.captions.size()
                    + " aspect=" + plan.aspect.name());
            // The result size and any failure code come back through the callback and are only
            // logged.
            VideoEditor.run(context, plan, output, new VideoEditor.Callback() {
                @Override
                public void onDone(File result, long elapsedMs) {
                    Log.i("SharkEdit", "stage=DONE bytes=" + result.length()
                            + " elapsedMs=" + elapsedMs);
                }

                @Override
                public void onError(String code) {
                    Log.i("SharkEdit", "stage=ERROR code=" + code);
                }
            });
        } catch (IOException ignored) {
            // The plan file is missing or cannot be read.
            Log.i("SharkEdit", "stage=ERROR code=PLAN_UNREADABLE");
        } catch (IllegalArgumentException invalid) {
            // Invalid plans log their EDIT_PLAN_ code as the message.
            Log.i("SharkEdit", "stage=ERROR code=" + invalid.getMessage());
        }
    }
}
