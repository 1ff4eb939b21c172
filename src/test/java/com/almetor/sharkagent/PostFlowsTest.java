/*
 * Runs XPostFlow and WechatMomentsFlow directly against a connected SharkAccessibilityService and
 * pages shown through StandInPages, with no overlay and no model. Each helper wires a flow with
 * guards that always return true and callbacks that record into confirmed. Taps on publish
 * controls increment published. Together these let a test tell whether a post was only prepared or
 * actually submitted. The last test checks which phrases WechatMomentsFlow.matches accepts.
 */
package com.almetor.sharkagent;

import static com.almetor.sharkagent.StandInPages.field;
import static com.almetor.sharkagent.StandInPages.node;
import static com.almetor.sharkagent.StandInPages.page;
import static com.almetor.sharkagent.StandInPages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostFlowsTest {
    private static final String X = XPostFlow.PACKAGE;
    private static final String WECHAT = SharkAccessibilityService.WECHAT;
    private SharkAccessibilityService service;
    /**
     * Entries from the confirm and intent callbacks, in call order.
     */
    private final List<String> confirmed = new ArrayList<>();
    /**
     * Counts publish taps, and keeps counting across both runs when a test calls a helper twice.
     */
    private final AtomicInteger published = new AtomicInteger();

    @Before
    public void connect() {
        // JUnit makes a new instance per test, so confirmed and published start empty and each
        // test gets its own connected service.
        service = StandInPages.connect();
    }

    private XPostFlow.Result postToX(String body) {
        // Registers a launcher activity for the X package so the flow can start the app.
        ComponentName main = new ComponentName(X, X + ".Main");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Guards passed as () -> true never block, and the ledger reads the wall clock.
        return new XPostFlow(new AndroidXPostDevice(service, () -> true, diagnostic -> { }),
                AutoModePreferences.mode(service), new XPostLedger(new AutoModePreferences(service),
                System::currentTimeMillis), () -> true, new XPostFlow.Callbacks() {
                    @Override public void step(XPostFlow.State state, String visible, String technical) { }

                    @Override public boolean confirm(String text, XPostFlow.View fresh, boolean duplicate) {
                        // Records the body together with the audience the flow read from the page,
                        // then declines, so the flow has to stop before posting.
                        confirmed.add(text + "|" + fresh.audience);
                        return false;
                    }

                    @Override public void automaticSubmission() { }
                }).run("task-1", body, false);
    }

    @Test
    public void xPostIsWrittenAndStopsAtTheConfirmation() {
        AccessibilityNodeInfo text = field(X, X + ":id/tweet_text", 300);
        // The composer's 发帖 node counts taps, so published stays 0 only if the flow never pressed
        // it.
        AccessibilityNodeInfo composer = page(X, node(X, "发帖", 100, published::incrementAndGet), text,
                node(X, "所有人可以回复", 500, null));
        show(service, page(X, node(X, "发帖", 1800, () -> show(service, composer))));
        XPostFlow.Result result = postToX("海边的风很温柔");
        assertEquals("海边的风很温柔", text.getText().toString());
        assertEquals(List.of("海边的风很温柔|所有人可以回复"), confirmed);
        assertEquals(XPostFlow.State.STOPPED, result.state);
        assertEquals(0, published.get());
    }

    @Test
    public void xLoginPageStopsWithTheLocalGuard() {
        // With only a 登录 node showing, the flow stops with LOCAL_GUARD and never asks for
        // confirmation.
        show(service, page(X, node(X, "登录", 300, () -> { })));
        XPostFlow.Result result = postToX("海边的风很温柔");
        assertEquals(XPostFlow.State.STOPPED, result.state);
        assertEquals(XPostDiagnostic.Code.LOCAL_GUARD, result.reason);
        assertTrue(confirmed.isEmpty());
    }

    /**
     * Builds the WECHAT pages and a device in which each step shows the page that step leads to.
     * When afterMoments is not null, it replaces the composer after the long press, so a test can
     * put an unexpected page there.
     */
    private WechatMomentsFlow.Result postToMoments(boolean auto, AccessibilityNodeInfo afterMoments) {
        AccessibilityNodeInfo body = field(WECHAT, WECHAT + ":id/body", 300);
        AccessibilityNodeInfo composer = page(WECHAT, body, node(WECHAT, "发表", 100, null));
        AccessibilityNodeInfo moments = page(WECHAT, node(WECHAT, "朋友圈", 100, null), node(WECHAT, "拍照分享", 100, null));
        AccessibilityNodeInfo tabs = page(WECHAT, node(WECHAT, "通讯录", 1900, null), node(WECHAT, "发现", 1900, null));
        AccessibilityNodeInfo discover = page(WECHAT, node(WECHAT, "朋友圈", 300, null),
                node(WECHAT, "通讯录", 1900, null), node(WECHAT, "发现", 1900, null));
        AccessibilityWindowInfo toolbar = AccessibilityWindowInfo.obtain();
        shadowOf(toolbar).setRoot(node(WECHAT, "", 200, null, node(WECHAT, "粘贴", 200, null)));
        AutoMode mode = AutoModePreferences.mode(service);
        // Auto mode is enabled only for auto runs.
        if (auto) mode.enable(true);
        WechatMomentsFlow.Device device = new WechatMomentsFlow.Device() {
            @Override public void openHome() { show(service, tabs); }
            @Override public String page() { return service.wechatPage(); }
            // Each device step also calls wechatPoint with screen fractions and a press length;
            // the long press uses 1400 against 80 for taps.
            @Override public void tapDiscover() { service.wechatPoint(0.625, 0.91, 80); show(service, discover); }
            @Override public void tapMoments() { service.wechatPoint(0.2, 0.13, 80); show(service, moments); }
            @Override public void longPressCamera() { service.wechatPoint(0.93, 0.08, 1400); show(service, afterMoments == null ? composer : afterMoments); }
            @Override public void setClipboard(String text) { service.wechatSetClipboard(text); }
            // Shows the toolbar window and fails if the service finds no toolbar bounds. Otherwise
            // it copies the clipboard's first item into the body field, as a paste would.
            @Override public boolean pasteFromToolbar() {
                shadowOf(service).setWindows(List.of(toolbar));
                if (service.wechatToolbarBounds() == null) return false;
                body.setText(service.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
                return true;
            }
            // Counts the publish, then shows the moments list again.
            @Override public void tapPublish() { published.incrementAndGet(); show(service, moments); }
            // Does not pause, so runs take no real time.
            @Override public void pause(long millis) { }
        };
        // This ledger gets its own key, wechat_moments_intents.
        return new WechatMomentsFlow(device, mode, new XPostLedger(new AutoModePreferences(service),
                System::currentTimeMillis, "wechat_moments_intents"), () -> true, new WechatMomentsFlow.Callbacks() {
                    @Override public void step(String description, String code) { }
                    // Records the body and approves.
                    @Override public boolean confirm(String text, boolean duplicate) { confirmed.add(text); return true; }
                    // Records the intent signature, which in these runs equals the body text.
                    @Override public void intent(String signature) { confirmed.add("intent " + signature); }
                    @Override public void result(boolean errorState) { }
                }).run("今晚的月亮很圆", false);
    }

    @Test
    public void momentsPostIsConfirmedThenPublished() {
        WechatMomentsFlow.Result result = postToMoments(false, null);
        assertTrue(result.submitted);
        // With auto mode off, the confirmation comes first, then the intent, then a single
        // publish.
        assertEquals(List.of("今晚的月亮很圆", "intent 今晚的月亮很圆"), confirmed);
        assertEquals(1, published.get());
    }

    @Test
    public void momentsAutoModeSkipsTheConfirmationButAStrangePageStops() {
        // Auto mode skips confirm but still records the intent.
        assertTrue(postToMoments(true, null).submitted);
        assertEquals(List.of("intent 今晚的月亮很圆"), confirmed);
        confirmed.clear();
        // An unexpected 设置 page after the long press stops the run before it publishes, so
        // published stays at the 1 from the first run.
        WechatMomentsFlow.Result stopped = postToMoments(true, page(WECHAT, node(WECHAT, "设置", 100, null)));
        assertFalse(stopped.submitted);
        assertTrue(stopped.message.contains("已停止"));
        assertEquals(1, published.get());
    }

    @Test
    public void momentsRequestsAreRecognisedOnlyWhenAsked() {
        assertTrue(WechatMomentsFlow.matches("帮我发一条朋友圈"));
        assertTrue(WechatMomentsFlow.matches("把这段话发到朋友圈"));
        // These are refused: a negation, a how-to question and a quoted phrase to translate. Each
        // contains the words but does not ask for a post.
        assertFalse(WechatMomentsFlow.matches("不要发朋友圈"));
        assertFalse(WechatMomentsFlow.matches("怎么发朋友圈"));
        assertFalse(WechatMomentsFlow.matches("把“发朋友圈”翻译成英文"));
    }
}
