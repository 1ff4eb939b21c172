package com.almetor.sharkagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mockwebserver3.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Test
    public void chatRepliesKeepsHistoryAndRefusesEmptyInput() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            assertTrue(shark.panel().contains("想先做点什么"));
            shark.send("   ");
            assertTrue(shark.panel().contains("请输入任务。"));

            shark.model.enqueue(OverlayHarness.reply("海风轻轻吹过。"));
            shark.send("写一句关于海的话");
            Screen.waitFor(() -> shark.panel().contains("海风轻轻吹过。"));
            RecordedRequest request = shark.model.takeRequest();
            assertTrue(request.getBody().utf8().contains("写一句关于海的话"));
            assertFalse(request.getBody().utf8().contains("\"tools\""));
        }
        try (OverlayHarness restarted = new OverlayHarness()) {
            assertTrue(restarted.panel(), restarted.panel().contains("写一句关于海的话"));
            assertTrue(restarted.panel().contains("海风轻轻吹过。"));
        }
    }
}
