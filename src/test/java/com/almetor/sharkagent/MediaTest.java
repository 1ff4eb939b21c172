/*
 * Robolectric tests for the edit probe, the FileProvider edits root, frame extraction from videos
 * and the speech transcription client. probe() writes edit-plan.json to the external files folder,
 * fires the EDIT_PROBE broadcast, and polls the SharkEdit log until a stage=DONE or stage=ERROR
 * line appears. It returns the last such line. transcribe() points SpeechRecognition at a
 * MockWebServer and opens connections with HttpURLConnection. Its queued responses are used in
 * order by successive calls.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a fixed text as the file's bytes so later checks can compare output bytes with it.
     */
    private File video(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "stand-in video bytes".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String probe(String plan) throws Exception {
        File root = context.getExternalFilesDir(null);
        // The probe reads its plan from this file in the external files folder.
        Files.write(new File(root, "edit-plan.json").toPath(), plan.getBytes(StandardCharsets.UTF_8));
        ShadowLog.clear();
        context.sendBroadcast(new Intent("com.almetor.sharkagent.debug.EDIT_PROBE"));
        String[] stage = new String[1];
        // Each poll walks the whole SharkEdit log and keeps the last DONE or ERROR line it finds.
        Screen.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SharkEdit")) {
                if (item.msg.startsWith("stage=DONE") || item.msg.startsWith("stage=ERROR")) stage[0] = item.msg;
            }
            return stage[0] != null;
        });
        return stage[0];
    }

    @Test
    public void editProbeRendersThePlanIntoTheOutput() throws Exception {
        File clip = video(context.getExternalFilesDir(null), "clip.mp4");
        String stage = probe("{\"clips\":[{\"source\":\"" + clip + "\",\"start_ms\":0,\"end_ms\":2000}],"
                + "\"captions\":[{\"text\":\"你好\",\"start_ms\":0,\"end_ms\":1000}]}");
        assertTrue(stage, stage.startsWith("stage=DONE"));
        File output = new File(context.getExternalFilesDir(null), "edit-out.mp4");
        // The output file holds exactly the bytes of the single source clip.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(output.toPath()));

        File shared = video(new File(context.getExternalFilesDir(null), "edits"), "cut.mp4");
        OverlayHarness.forgetFileProviderRoots();
        // A file under the edits folder gets a content URI from the .edits authority.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".edits", shared);
        assertEquals("content", uri.getScheme());
    }

    @Test
    public void editProbeRefusesSourcesOutsideTheAllowedFolders() throws Exception {
        // A source path outside the allowed folders gives exactly this error line.
        assertEquals("stage=ERROR code=SOURCE_NOT_ALLOWED", probe(
                "{\"clips\":[{\"source\":\"/data/other/app/clip.mp4\",\"start_ms\":0,\"end_ms\":2000}]}"));
    }

    @Test
    public void framesComeFromEachVideoScaledAndNumbered() throws Exception {
        String path = video(context.getCacheDir(), "sideways.mp4").getPath();
        // Stored as 1920 by 1080 with 90-degree rotation. metadata() reports 1080 wide and 1920
        // high, so the rotation swaps the two.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // The frame count for a single video is spread over the 10000 ms duration. Frames are
        // registered at time*1000 because the retriever takes microseconds.
        long[] times = EditRequest.frameTimes(10_000, EditRequest.frameCounts(1)[0]);
        for (long time : times) {
            ShadowMediaMetadataRetriever.addFrame(path, time * 1000, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        }
        List<EditRequest.Video> videos = VideoFrames.metadata(List.of(path));
        assertEquals(1080, videos.get(0).width);
        assertEquals(1920, videos.get(0).height);
        VideoFrames.Result result = VideoFrames.collect(videos);
        assertEquals(times.length, result.frames.size());
        // Frames record their video by 1-based index.
        assertEquals(1, result.frames.get(0).video);
        assertEquals("image/jpeg", result.images.getJSONObject(0).getString("mimeType"));

        String unreadable = video(context.getCacheDir(), "broken.mp4").getPath();
        // A file with no registered metadata makes metadata() throw.
        assertThrows(Exception.class, () -> VideoFrames.metadata(List.of(unreadable)));
    }

    private List<SpeechCaptions.Segment> transcribe(MockWebServer server, int timeoutMs) throws Exception {
        File audio = video(context.getCacheDir(), "chunk.m4a");
        SpeechRecognition client = new SpeechRecognition(new SpeechRecognition.Config(
                server.url("/v1").toString(), "", "asr-key"), url -> (java.net.HttpURLConnection) url.openConnection());
        // The 60_000 argument is an offset added to segment times: a segment starting at 1.0 s
        // maps to 1000 + 60_000 = 61_000 ms.
        return client.transcribe(audio, 1, 60_000, 30_000, timeoutMs);
    }

    @Test
    public void transcriptionUploadsTheChunkAndMapsFailures() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Three responses are used in order by the three transcribe calls: a segment list, a
            // 404, and a 3-second header delay.
            server.enqueue(new MockResponse.Builder().body(
                    "{\"text\":\"你好\",\"segments\":[{\"start\":1.0,\"end\":2.5,\"text\":\"你好\"}]}").build());
            server.enqueue(new MockResponse.Builder().code(404).build());
            server.enqueue(new MockResponse.Builder().body("{}").headersDelay(3, TimeUnit.SECONDS).build());
            server.start();
            List<SpeechCaptions.Segment> segments = transcribe(server, 5_000);
            assertEquals(61_000, segments.get(0).startMs);
            assertEquals("你好", segments.get(0).text);
            RecordedRequest upload = server.takeRequest();
            // The chunk is posted to the base URL plus /audio/transcriptions with the key as a
            // bearer token. The body names whisper-1 and holds the file's bytes.
            assertEquals("/v1/audio/transcriptions", upload.getUrl().encodedPath());
            assertEquals("Bearer asr-key", upload.getHeaders().get("Authorization"));
            String body = upload.getBody().utf8();
            assertTrue(body.contains("whisper-1") && body.contains("stand-in video bytes"));
            // A 404 maps to ASR_UNSUPPORTED.
            assertEquals("ASR_UNSUPPORTED", assertThrows(IllegalArgumentException.class,
                    () -> transcribe(server, 5_000)).getMessage());
            // With a 500 ms timeout, the 3-second header delay maps to ASR_TIMEOUT.
            assertEquals("ASR_TIMEOUT", assertThrows(IllegalArgumentException.class,
                    () -> transcribe(server, 500)).getMessage());
        }
    }
}
