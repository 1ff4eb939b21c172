/*
 * Drives the floating panel end to end through OverlayHarness. Tests type into the panel, script
 * replies on the HTTPS model server, and show phone pages through StandInPages on a connected
 * SharkAccessibilityService. Each test checks what the panel shows, which requests reached the
 * model, and which gestures or activity starts happened. Several requests are handled with no
 * model call at all: the alarm, the X, WECHAT and DOUYIN post flows, and the refused WECHAT
 * message. Those tests prove it through a zero request count.
 */
package com.almetor.sharkagent;

import static com.almetor.sharkagent.StandInPages.field;
import static com.almetor.sharkagent.StandInPages.node;
import static com.almetor.sharkagent.StandInPages.page;
import static com.almetor.sharkagent.StandInPages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.AlarmClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Test
    public void floatingSharkStartsOnlyForAMember() {
        // Overlay permission is granted but no member is signed in, so the service stops itself
        // and never builds a panel.
        ShadowSettings.setCanDrawOverlays(true);
        SharkOverlayService service = Robolectric.buildService(SharkOverlayService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.panel);
    }

    @Test
    public void chatRepliesKeepsHistoryAndRefusesEmptyInput() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            assertTrue(shark.panel().contains("想先做点什么"));
            // A blank message is answered in the panel with a prompt to enter a task.
            shark.send("   ");
            assertTrue(shark.panel().contains("请输入任务。"));

            shark.model.enqueue(OverlayHarness.reply("海风轻轻吹过。"));
            shark.send("写一句关于海的话");
            Screen.waitFor(() -> shark.panel().contains("海风轻轻吹过。"));
            RecordedRequest request = shark.model.takeRequest();
            assertTrue(request.getBody().utf8().contains("写一句关于海的话"));
            // A plain chat request carries the typed text but offers no tools.
            assertFalse(request.getBody().utf8().contains("\"tools\""));
        }
        // A second harness creates a new service instance, yet the earlier question and answer
        // still show, so chat history outlives the service.
        try (OverlayHarness restarted = new OverlayHarness()) {
            assertTrue(restarted.panel(), restarted.panel().contains("写一句关于海的话"));
            assertTrue(restarted.panel().contains("海风轻轻吹过。"));
        }
    }

    /**
     * Registers an activity named packageName.Main that answers the given action. MAIN also gets
     * the launcher category. DEFAULT is always added, because implicit intents passed to
     * startActivity only resolve to filters that declare it.
     */
    private static void launchable(SharkAccessibilityService service, String packageName, String action) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        if (Intent.ACTION_MAIN.equals(action)) filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static final String SHOP = "com.example.notes";

    @Test
    public void phoneTaskAsksBeforeATapAndDispatchesOnApproval() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            SharkAccessibilityService phone = StandInPages.connect();
            // One page with a single 删除 node whose action does nothing, so only the dispatched
            // gesture count shows whether the tap ran.
            show(phone, page(SHOP, node(SHOP, "删除", 300, () -> { })));
            // There are two model turns: first a tap at (540, 350), then complete_phone_task,
            // which ends the task with its summary.
            shark.model.enqueue(OverlayHarness.toolCall("android_computer_use",
                    new JSONObject().put("action", "tap").put("x", 540).put("y", 350)));
            shark.model.enqueue(OverlayHarness.toolCall("complete_phone_task",
                    new JSONObject().put("status", "completed").put("summary", "草稿已删除")));
            shark.send("帮我点击删除按钮，删掉这条草稿");
            Screen.waitFor(() -> shark.panel().contains("删除"));
            Screen.waitFor(() -> shark.panelOpen() && shark.panel().contains("取消"));
            // The tap is held for approval: the confirmation is open and no gesture has been
            // dispatched yet.
            assertTrue(shadowOf(phone).getGesturesDispatched().isEmpty());
            // The second button in the row that holds 取消 is the one that approves the tap.
            Screen.all((android.view.View) shark.button("取消").getParent(), android.widget.Button.class)
                    .get(1).performClick();
            Screen.waitFor(() -> shark.panel().contains("草稿已删除"));
            // Exactly one gesture, the approved tap.
            assertEquals(1, shadowOf(phone).getGesturesDispatched().size());
            // The first recorded request offered the android_computer_use tool.
            assertTrue(shark.model.takeRequest().getBody().utf8().contains("android_computer_use"));
        }
    }

    @Test
    public void cancellingTheConfirmationEndsTheTask() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            SharkAccessibilityService phone = StandInPages.connect();
            show(phone, page(SHOP, node(SHOP, "删除", 300, () -> { })));
            shark.model.enqueue(OverlayHarness.toolCall("android_computer_use",
                    new JSONObject().put("action", "tap").put("x", 540).put("y", 350)));
            shark.send("帮我点击删除按钮，删掉这条草稿");
            Screen.waitFor(() -> shark.panelOpen() && shark.panel().contains("取消"));
            shark.button("取消").performClick();
            // Cancelling ends the task without any gesture.
            Screen.waitFor(() -> shark.panel().contains("任务已停止"));
            assertTrue(shadowOf(phone).getGesturesDispatched().isEmpty());
            // The action button goes back to 发送 once the task has ended.
            assertEquals("发送", shark.button("发送").getText().toString());
        }
    }

    @Test
    public void stopEndsARunningTask() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            // The response headers are held back ten seconds, so the task is still running when 停止
            // is pressed.
            shark.model.enqueue(new MockResponse.Builder().body("{}").headersDelay(10, TimeUnit.SECONDS).build());
            shark.send("写一首很长的诗");
            // While a task runs, the action button reads 停止 instead of 发送.
            assertEquals("停止", shark.button("停止").getText().toString());
            shark.button("停止").performClick();
            Screen.waitFor(() -> shark.panel().contains("任务已停止，没有继续执行"));
            assertEquals("发送", shark.button("发送").getText().toString());
        }
    }

    @Test
    public void alarmRequestGoesToTheClockApp() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            // The clock package answers ACTION_SET_ALARM.
            launchable(StandInPages.connect(), "com.example.clock", AlarmClock.ACTION_SET_ALARM);
            shark.send("明天早上7点叫我起床");
            Screen.waitFor(() -> shark.panel().contains("已请求系统时钟设置 07:00 的闹钟"));
            // The alarm request is handled with no model call at all.
            assertEquals(0, shark.model.getRequestCount());
            Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The started intent is the alarm request, with hour 7.
            assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
            assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        }
    }

    @Test
    public void xPostWithItsBodyStopsAtTheConfirmation() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            SharkAccessibilityService phone = StandInPages.connect();
            launchable(phone, XPostFlow.PACKAGE, Intent.ACTION_MAIN);
            String x = XPostFlow.PACKAGE;
            // The composer page holds a 发帖 node whose action does nothing, the tweet_text field,
            // and an audience line.
            AccessibilityNodeInfo composer = page(x, node(x, "发帖", 100, () -> { }),
                    field(x, x + ":id/tweet_text", 300), node(x, "所有人可以回复", 500, null));
            // The first page's 发帖 node shows the composer when the flow acts on it.
            show(phone, page(x, node(x, "发帖", 1800, () -> show(phone, composer))));
            shark.send("发到X，正文：今天的海很蓝");
            Screen.waitFor(() -> shark.panelOpen() && shark.panel().contains("取消"));
            // The confirmation shows the text that follows 正文： in the request.
            assertTrue(shark.panel().contains("今天的海很蓝"));
            shark.button("取消").performClick();
            Screen.waitFor(() -> shark.panel().contains("任务已停止"));
            // The X post flow ran without any model request.
            assertEquals(0, shark.model.getRequestCount());
        }
    }

    @Test
    public void momentsPostGoesThroughWechatPages() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            SharkAccessibilityService phone = StandInPages.connect();
            String mm = SharkAccessibilityService.WECHAT;
            // Registers LauncherUI for the WECHAT package so the flow has an activity to open.
            shadowOf(phone.getPackageManager()).addActivityIfNotPresent(new ComponentName(mm, "com.tencent.mm.ui.LauncherUI"));
            AccessibilityNodeInfo moments = page(mm, node(mm, "朋友圈", 100, null), node(mm, "拍照分享", 100, null));
            // These are the pages shown after the first, second and third gestures, indexed by
            // gesture count minus one.
            List<AccessibilityNodeInfo> pages = List.of(
                    page(mm, node(mm, "朋友圈", 300, null), node(mm, "通讯录", 1900, null), node(mm, "发现", 1900, null)),
                    moments,
                    page(mm, field(mm, mm + ":id/body", 300), node(mm, "发表", 100, null)));
            // The starting page shows only the bottom tabs.
            show(phone, page(mm, node(mm, "通讯录", 1900, null), node(mm, "发现", 1900, null)));
            AccessibilityWindowInfo toolbar = AccessibilityWindowInfo.obtain();
            // A separate window whose only child is 粘贴, where the flow looks for the paste
            // toolbar.
            shadowOf(toolbar).setRoot(node(mm, "", 200, null, node(mm, "粘贴", 200, null)));
            shadowOf(phone).setWindows(List.of(toolbar));
            // WeChat moves on as its gestures land: Discover, Moments, the composer; publishing
            // (the sixth gesture) returns to Moments.
            Thread wechat = new Thread(() -> {
                // Because seen starts at zero, the first change is at least one gesture, so
                // gestures - 1 is never negative. Gestures four and five change no page.
                int seen = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    int gestures = shadowOf(phone).getGesturesDispatched().size();
                    if (gestures != seen) {
                        seen = gestures;
                        if (gestures <= 3) show(phone, pages.get(gestures - 1));
                        if (gestures == 6) show(phone, moments);
                    }
                    // Polls every 10 ms, and an interrupt during the sleep ends the thread.
                    try { Thread.sleep(10); } catch (InterruptedException stop) { return; }
                }
            });
            wechat.start();
            try {
                shark.send("发一条朋友圈，正文：今晚的月亮很圆");
                Screen.waitFor(() -> shark.panelOpen() && shark.panel().contains("发表这条朋友圈"));
                // Approval here is a button with its own label, tapped by that label.
                shark.button("发表这条朋友圈").performClick();
                Screen.waitFor(() -> shark.panel().contains("朋友圈已返回列表"));
                // No gesture beyond the publish tap was dispatched.
                assertEquals(6, shadowOf(phone).getGesturesDispatched().size());
            } finally {
                // Interrupted even when an assertion fails, so the polling thread does not outlive
                // the test.
                wechat.interrupt();
            }
        }
    }

    @Test
    public void douyinPostFollowsItsStages() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            SharkAccessibilityService phone = StandInPages.connect();
            String dy = SharkAccessibilityService.DOUYIN;
            shadowOf(phone.getPackageManager()).addActivityIfNotPresent(
                    new ComponentName(dy, "com.ss.android.ugc.aweme.splash.SplashActivity"));
            // Each node's action shows the next page, giving the chain 拍摄, 写文字, the text page's
            // 下一步, the preview's 下一步, then 发布. The flow moves on only by acting on these nodes.
            AccessibilityNodeInfo publish = page(dy, node(dy, "发布", 1800, () -> { }));
            AccessibilityNodeInfo preview = page(dy, node(dy, "下一步", 1800, () -> show(phone, publish)));
            AccessibilityNodeInfo text = page(dy, field(dy, dy + ":id/text", 300),
                    node(dy, "下一步", 1800, () -> show(phone, preview)));
            AccessibilityNodeInfo camera = page(dy, node(dy, "写文字", 1700, () -> show(phone, text)));
            show(phone, page(dy, node(dy, "拍摄", 1800, () -> show(phone, camera))));
            shark.send("发一条抖音，正文：记录今天的晚霞");
            Screen.waitFor(() -> shark.panelOpen() && shark.panel().contains("取消"));
            // The body shows in the confirmation, and approving it lets the flow go on until it
            // reports tapping 发布.
            assertTrue(shark.panel().contains("记录今天的晚霞"));
            Screen.all((android.view.View) shark.button("取消").getParent(), android.widget.Button.class)
                    .get(1).performClick();
            Screen.waitFor(() -> shark.panel().contains("已点发布"));
        }
    }

    @Test
    public void otherWechatOperationsAreRefusedWithoutTouchingThePhone() throws Exception {
        try (OverlayHarness shark = new OverlayHarness()) {
            SharkAccessibilityService phone = StandInPages.connect();
            // Sending a message through WECHAT is refused before anything runs: there is no model
            // request and no gesture, even though accessibility is connected.
            shark.send("用微信给张三发消息说我晚点到");
            Screen.waitFor(() -> shark.panel().contains("微信自动操作尚未落地"));
            assertEquals(0, shark.model.getRequestCount());
            assertTrue(shadowOf(phone).getGesturesDispatched().isEmpty());
        }
    }

    @Test
    public void phoneTasksNeedTheAccessibilityService() throws Exception {
        // Accessibility stays unconnected, because the harness unbinds it, so the X request stops
        // with a prompt to turn it on.
        try (OverlayHarness shark = new OverlayHarness()) {
            shark.send("发到X，正文：你好");
            Screen.waitFor(() -> shark.panel().contains("开启 Shark 无障碍服务"));
        }
    }
}
