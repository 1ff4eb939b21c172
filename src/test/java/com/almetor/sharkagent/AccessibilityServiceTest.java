/*
 * Robolectric tests for SharkAccessibilityService. Each test shows a page built with StandInPages,
 * calls performLocal or one of the DOUYIN inspect methods, and checks the shadow's list of
 * dispatched gestures to see whether a gesture went out. The events list records the Authorizer
 * callbacks in order. This lets the tests show that authorization comes before dispatch, and that
 * a payment page, a refusal or a screen that changed mid-confirmation never reaches dispatch.
 * connect() rebuilds the service before every test.
 */
package com.almetor.sharkagent;

import static com.almetor.sharkagent.StandInPages.field;
import static com.almetor.sharkagent.StandInPages.node;
import static com.almetor.sharkagent.StandInPages.page;
import static com.almetor.sharkagent.StandInPages.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    /**
     * Package of the app that most pages claim to belong to.
     */
    private static final String SHOP = "com.example.shop";
    private SharkAccessibilityService service;
    /**
     * Filled only by the Authorizer from policy(). JUnit makes a new instance for each test
     * method, so it starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void connect() {
        // The returned service is the same instance that current() reports, as the first test
        // checks.
        service = StandInPages.connect();
    }

    /** Authorizes through the snapshot's own safety decision, as the coordinator does. */
    private DeviceBridgeServer.Authorizer policy(String task) {
        return new DeviceBridgeServer.Authorizer() {
            @Override public void beforeDispatch() {
                events.add("dispatch");
            }

            @Override public void authorize(PhoneActionSnapshot snapshot) {
                events.add("authorize " + snapshot.target);
                // The decision comes from the snapshot, using the given task, the action "tap" and
                // empty text. Only PAYMENT throws, and its message is what
                // paymentPageStopsBeforeDispatch compares against. Every other decision lets
                // performLocal go on to beforeDispatch.
                PhoneSafetyPolicy.Decision decision = snapshot.decision(task, "tap", "");
                if (decision == PhoneSafetyPolicy.Decision.PAYMENT) throw new IllegalStateException("PAYMENT_HANDOFF");
            }
        };
    }

    private static JSONObject tap(int y) throws Exception {
        // Normalized the same way as a bridge request. The tests pair y 350 with nodes made at
        // 300, and the "authorize 加入购物车" assertion shows that the tap resolves to that node.
        return PiPhoneRequest.normalize(new JSONObject().put("action", "tap").put("x", 540).put("y", y));
    }

    @Test
    public void tapIsDispatchedOnlyAfterAuthorization() throws Exception {
        assertSame(service, SharkAccessibilityService.current());
        show(service, page(SHOP, node(SHOP, "加入购物车", 300, () -> { })));
        // The second argument is the confirmation supplier, answering true here.
        JSONObject result = service.performLocal(tap(350), () -> true, policy("帮我把它加入购物车"));
        // Authorize is logged before dispatch, so the snapshot check runs before any gesture is
        // sent.
        assertEquals(List.of("authorize 加入购物车", "dispatch"), events);
        assertTrue(result.getBoolean("dispatched"));
        assertEquals(SHOP, result.getString("package"));
        // The result carries either a screenshot or the error from taking one, and the test
        // accepts either.
        assertTrue(result.has("screenshot_base64") || result.has("screenshot_error"));
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());

        // With the supplier answering false and an empty task, performLocal throws and the gesture
        // count stays at 1, so nothing is sent.
        assertThrows(IllegalStateException.class, () -> service.performLocal(tap(350), () -> false, policy("")));
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        // Unbinding clears the static reference that current() returns.
        service.onUnbind(new Intent());
        assertNull(SharkAccessibilityService.current());
    }

    @Test
    public void paymentPageStopsBeforeDispatch() throws Exception {
        show(service, page(SHOP, node(SHOP, "立即支付", 300, () -> { })));
        IllegalStateException stopped = assertThrows(IllegalStateException.class,
                () -> service.performLocal(tap(350), () -> true, policy("帮我买")));
        assertEquals("PAYMENT_HANDOFF", stopped.getMessage());
        // The policy threw inside authorize, so beforeDispatch never ran.
        assertFalse(events.contains("dispatch"));
        assertTrue(shadowOf(service).getGesturesDispatched().isEmpty());
    }

    @Test
    public void aPageThatChangedWhileAskingIsNotActedOn() throws Exception {
        // The page starts with one label and is swapped during authorize. After authorization,
        // performLocal must notice that the screen differs and throw SCREEN_CHANGED instead of
        // tapping.
        show(service, page(SHOP, node(SHOP, "删除", 300, () -> { })));
        DeviceBridgeServer.Authorizer asking = new DeviceBridgeServer.Authorizer() {
            @Override public void beforeDispatch() { }

            @Override public void authorize(PhoneActionSnapshot snapshot) {
                // While the user reads the confirmation, the app shows something else.
                show(service, page(SHOP, node(SHOP, "清空全部", 300, () -> { })));
            }
        };
        assertEquals("SCREEN_CHANGED", assertThrows(IllegalStateException.class,
                () -> service.performLocal(tap(350), () -> true, asking)).getMessage());
        assertTrue(shadowOf(service).getGesturesDispatched().isEmpty());
    }

    @Test
    public void openAppWarnsWhenTheAppDoesNotComeUp() throws Exception {
        ComponentName main = new ComponentName(SHOP, SHOP + ".Main");
        // Registers a launcher activity for SHOP so the package manager can resolve its launch
        // intent.
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // The foreground page stays on another package, so the app never appears to come up.
        show(service, page("com.android.launcher3"));
        JSONObject request = PiPhoneRequest.normalize(new JSONObject().put("action", "open_app").put("package_name", SHOP));
        JSONObject result = service.performLocal(request, () -> true, policy(""));
        // The launch still happens; the missing foreground is reported in the result rather than
        // thrown.
        assertEquals(SHOP, shadowOf(service).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(result.getBoolean("foreground_verified"));
        assertEquals("APP_NOT_FOREGROUND", result.getString("warning"));

        JSONObject missing = PiPhoneRequest.normalize(new JSONObject().put("action", "open_app").put("package_name", "com.example.none"));
        // A package with no launcher activity throws instead of returning a warning.
        assertThrows(IllegalStateException.class, () -> service.performLocal(missing, () -> true, policy("")));
    }

    @Test
    public void nodeDumpLogsTheKeyLabelsOfWechat() {
        String wechat = SharkAccessibilityService.WECHAT;
        show(service, page(wechat, node(wechat, "发布", 100, () -> { })));
        // Clears the log so only lines from this dump are inspected.
        ShadowLog.clear();
        service.sendBroadcast(new Intent("com.almetor.sharkagent.debug.NODE_DUMP"));
        // The dump runs from a broadcast delivered on the main looper, which has to be idled
        // before the log lines exist.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SharkNodeDump")) lines.add(item.msg);
        assertTrue(lines.toString(), lines.contains("BEGIN " + wechat));
        // Key-label lines start with KEY# and carry the node text after t=.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("KEY#") && line.contains("t=发布")));
    }

    @Test
    public void douyinStagesFollowThePages() {
        String douyin = SharkAccessibilityService.DOUYIN;
        AtomicInteger taps = new AtomicInteger();
        Runnable none = () -> { };
        Runnable counted = taps::incrementAndGet;
        // The first runnable passed to each inspect call is the counted tap. A node with a null
        // action on a loading page yields the same message as message(null).
        show(service, page(douyin, node(douyin, "加载中", 100, null)));
        assertEquals(DouyinPageClassifier.message(null), service.inspectDouyinPage(counted, none, none));
        show(service, page(douyin, node(douyin, "拍摄", 1800, () -> { })));
        assertEquals("已点开拍摄，尚未录制，尚未发布。", service.inspectDouyinPage(counted, none, none));
        // On the shooting page the text step finds nothing and returns null.
        assertNull(service.inspectDouyinText(counted, none, none));
        show(service, page(douyin, node(douyin, "限时日常", 1700, () -> { }), node(douyin, "写文字", 1700, () -> { })));
        assertEquals("已打开文字，尚未输入，尚未发布。", service.inspectDouyinText(counted, none, none));
        AccessibilityNodeInfo text = field(douyin, douyin + ":id/text", 400);
        show(service, page(douyin, text, node(douyin, "下一步", 1800, () -> { })));
        assertEquals("已点下一步，尚未发布。", service.inspectDouyinBody("今天的海", none, none, none, counted, none, none));
        assertEquals("今天的海", text.getText().toString());
        // The page is not reshown, so the preview step acts on the same next-step node.
        assertEquals("已点预览下一步，尚未发布。", service.inspectDouyinPreviewNext(counted, none, none));
        show(service, page(douyin, node(douyin, "发作品", 1800, () -> { })));
        assertTrue(service.inspectDouyinPostWork(counted, none, none).contains("已点发布"));
        // Across the eight inspect calls the count ends at 5, matching the five calls that report
        // a finished step.
        assertEquals(5, taps.get());
        show(service, page("com.example.other", node("com.example.other", "发布", 1800, () -> { })));
        // The same label under another package returns null, so the post step acts only on DOUYIN
        // pages.
        assertNull(service.inspectDouyinPostWork(counted, none, none));
    }
}
