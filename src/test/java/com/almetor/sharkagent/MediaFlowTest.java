/*
 * End-to-end overlay tests for attachments, video editing, speech consent and voice input. The
 * overlay service inside OverlayHarness is driven with onStartCommand intents, and its model
 * server replies from a queue. attach() writes a file in EditRequest.STAGED_DIR, registers its
 * duration and size with ShadowMediaMetadataRetriever, and returns the ACTION_MEDIA_SELECTED
 * intent the picker would send. removeStaged deletes those files after each test. The tests then
 * check the panel text, the intents started, and what the model server received.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MediaFlowTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Files written by attach(), deleted after each test so later tests do not see them.
     */
    private final List<File> staged = new ArrayList<>();

    @After
    public void removeStaged() {
        for (File file : staged) file.delete();
    }

    /** A video where the picker stages it, with the metadata the phone's media service would read. */
    private Intent attach(String name) throws Exception {
        File file = new File(EditRequest.STAGED_DIR, name);
        file.getParentFile().mkdirs();
        // The content includes the name, so each staged file holds different bytes.
        Files.write(file.toPath(), ("video " + name).getBytes());
        staged.add(file);
        // Eight seconds long, 1080 wide by 1920 high.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        return new Intent(MediaPickerActivity.ACTION_MEDIA_SELECTED)
                .putExtra(MediaPickerActivity.EXTRA_NAME, name)
                .putExtra(MediaPickerActivity.EXTRA_MIME, "video/mp4")
                .putExtra(MediaPickerActivity.EXTRA_PATH, file.getPath());
    }

    @Test
    public void attachmentChipJoinsThePrompt() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            Activity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();
            // The picker starts an activity during setup. Returning RESULT_CANCELED to it makes
            // the picker start the service with ACTION_MEDIA_CANCELLED, which the test then hands
            // to the service itself.
            shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            Intent cancelled = shadowOf(application).getNextStartedService();
            assertEquals(MediaPickerActivity.ACTION_MEDIA_CANCELLED, cancelled.getAction());
            // Each onStartCommand call uses a new start id.
            shark.service.onStartCommand(cancelled, 0, 1);

            shark.service.onStartCommand(attach("beach.mp4"), 0, 2);
            assertTrue(shark.panel().contains("beach.mp4"));
            // Tapping remove takes the chip off the panel.
            shark.button("移除").performClick();
            assertFalse(shark.panel().contains("beach.mp4"));
            shark.service.onStartCommand(attach("beach.mp4"), 0, 3);
            shark.model.enqueue(OverlayHarness.reply("这段海滩视频很明亮。"));
            shark.send("这个视频拍的是什么");
            Screen.waitFor(() -> shark.panel().contains("这段海滩视频很明亮。"));
            // The attachment's name goes into the model request, and after sending, the chip's
            // remove button is gone.
            assertTrue(shark.model.takeRequest().getBody().utf8().contains("beach.mp4"));
            assertFalse(shark.panel().contains("移除"));
        }
    }

    @Test
    public void editEndsInAResultCardThatPreviewsAndShares() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            shark.service.onStartCommand(attach("trip.mp4"), 0, 1);
            // The model reply is an edit plan: one clip from video 1, 0 to 3000 ms, in 9:16.
            shark.model.enqueue(OverlayHarness.reply("{\"clips\":[{\"video\":1,\"start_ms\":0,\"end_ms\":3000}],\"aspect\":\"9:16\"}"));
            shark.send("把这个视频剪成 3 秒竖屏");
            Screen.waitFor(() -> shark.panel().contains("剪好了"));
            // Preview starts a view intent for an mp4 with read permission granted on its URI.
            shark.button("预览").performClick();
            Intent view = shadowOf(application).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("video/mp4", view.getType());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Share opens a chooser around a send intent, and the shared stream is the same URI
            // that preview opened.
            shark.button("分享…").performClick();
            Intent chooser = shadowOf(application).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void declinedSpeechConsentUploadsNothing() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            shark.service.onStartCommand(attach("talk.mp4"), 0, 1);
            // Asking for captions first shows a consent prompt in the open panel, and the prompt's
            // text names localhost.
            shark.send("把视频剪短，并自动加字幕");
            Screen.waitFor(() -> shark.panelOpen() && shark.panel().contains("取消"));
            assertTrue(shark.panel().contains("localhost"));
            shark.button("取消").performClick();
            Screen.waitFor(() -> shark.panel().contains("已取消，没有上传"));
            // After cancelling, the model server received no requests at all.
            assertEquals(0, shark.model.getRequestCount());
        }
    }

    @Test
    public void voiceResultStartsATask() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            // Granting the microphone and registering a recognition service lets a speech
            // recognizer be created when the voice button is tapped.
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
            shadowOf(application.getPackageManager()).addServiceIfNotPresent(recognizer);
            shadowOf(application.getPackageManager()).addIntentFilterForService(recognizer,
                    new IntentFilter(RecognitionService.SERVICE_INTERFACE));
            // The voice button has no text, so it is found by its content description.
            for (Button button : Screen.all(shark.service.panel, Button.class)) {
                if ("语音输入".contentEquals(button.getContentDescription())) button.performClick();
            }
            shark.model.enqueue(OverlayHarness.reply("早上好！"));
            Bundle results = new Bundle();
            // The recognized phrase becomes the prompt, and the panel shows both it and the
            // model's reply.
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("跟我说早上好")));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            Screen.waitFor(() -> shark.panel().contains("早上好！"));
            assertTrue(shark.panel().contains("跟我说早上好"));
        }
    }
}
