package com.almetor.sharkagent;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Reads the app in front and acts on it for the user's phone tasks: one normalized action at a
 * time, each authorized on a snapshot of the page before anything is dispatched.
 */
public final class SharkAccessibilityService extends AccessibilityService {
    static final String DOUYIN = "com.ss.android.ugc.aweme";
    static final String WECHAT = "com.tencent.mm";
    private static final int MAX_NODES = 4000;
    private static final int MAX_CONTENT = 16_000;
    private static volatile SharkAccessibilityService current;

    /** The connected service, or null while accessibility is off. */
    static SharkAccessibilityService current() {
        return current;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        current = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (current == this) current = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    String foregroundPackage() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root == null || root.getPackageName() == null ? "" : root.getPackageName().toString();
    }

    /** The nodes of a tree, depth first, at most MAX_NODES; complete says all were read. */
    static final class Page {
        final List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        boolean complete = true;

        Page(AccessibilityNodeInfo root) {
            if (root != null) walk(root, 0);
        }

        private void walk(AccessibilityNodeInfo node, int depth) {
            if (nodes.size() >= MAX_NODES || depth > 60) {
                complete = false;
                return;
            }
            nodes.add(node);
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) walk(child, depth + 1);
            }
        }

        AccessibilityNodeInfo find(Predicate<AccessibilityNodeInfo> test) {
            for (AccessibilityNodeInfo node : nodes) {
                if (node.isVisibleToUser() && test.test(node)) return node;
            }
            return null;
        }

        AccessibilityNodeInfo labelled(String... labels) {
            return find(node -> {
                String label = label(node);
                for (String wanted : labels) if (wanted.equals(label)) return true;
                return false;
            });
        }

        String text() {
            StringBuilder out = new StringBuilder();
            for (AccessibilityNodeInfo node : nodes) {
                String label = label(node);
                if (!node.isVisibleToUser() || label.isEmpty()) continue;
                if (out.length() + label.length() > MAX_CONTENT) {
                    complete = false;
                    break;
                }
                out.append(label).append('\n');
            }
            return out.toString();
        }
    }

    static String label(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        if (text == null || text.length() == 0) text = node.getContentDescription();
        return text == null ? "" : text.toString().trim();
    }

    /** The innermost visible node under the point. */
    private static AccessibilityNodeInfo at(Page page, int x, int y) {
        AccessibilityNodeInfo hit = null;
        Rect bounds = new Rect();
        for (AccessibilityNodeInfo node : page.nodes) {
            node.getBoundsInScreen(bounds);
            if (node.isVisibleToUser() && bounds.contains(x, y)) hit = node;
        }
        return hit;
    }

    private static String targetLabel(AccessibilityNodeInfo node) {
        for (AccessibilityNodeInfo at = node; at != null; at = at.getParent()) {
            String label = label(at);
            if (!label.isEmpty()) return label;
        }
        return "";
    }

    /** The node a tap, long press or input acts on; null for the other actions. */
    private static AccessibilityNodeInfo target(JSONObject request, AccessibilityNodeInfo root, Page page)
            throws Exception {
        String action = request.getString("action");
        if ("tap".equals(action) || "long_press".equals(action)) {
            return at(page, request.getInt("x"), request.getInt("y"));
        }
        if (!"input".equals(action)) return null;
        AccessibilityNodeInfo target = root == null ? null : root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (target == null && request.has("x")) target = at(page, request.getInt("x"), request.getInt("y"));
        return target == null ? page.find(AccessibilityNodeInfo::isEditable) : target;
    }

    private PhoneActionSnapshot snapshot(String packageName, Page page, AccessibilityNodeInfo target,
                                         String action, String requested) {
        String title = "";
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.isActive() && window.getTitle() != null) title = window.getTitle().toString();
        }
        String content = page.text();
        if (target == null) {
            String label = "open_app".equals(action) ? requested : "";
            return new PhoneActionSnapshot(packageName, title, label, action + ":" + label, false,
                    false, content, page.complete);
        }
        Rect bounds = new Rect();
        target.getBoundsInScreen(bounds);
        String className = String.valueOf(target.getClassName());
        String viewId = target.getViewIdResourceName() == null ? "" : target.getViewIdResourceName();
        boolean noEditable = page.find(AccessibilityNodeInfo::isEditable) == null;
        boolean setText = target.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT);
        PhoneTargetMetadata metadata = new PhoneTargetMetadata(className, viewId, target.isVisibleToUser(),
                target.isEnabled(), target.isEditable(), target.isPassword(), setText, target.isClickable(),
                false, noEditable, target.isFocusable());
        String label = targetLabel(target);
        return new PhoneActionSnapshot(packageName, title, label,
                className + "#" + viewId + "@" + bounds.toShortString(), target.isPassword(), false,
                content, page.complete, className + "#" + viewId + ":" + label, metadata);
    }

    /**
     * Runs one normalized phone action. The authorizer sees every action, capture included, and
     * nothing is dispatched once the task is no longer active.
     */
    JSONObject performLocal(JSONObject request, BooleanSupplier active,
                            DeviceBridgeServer.Authorizer authorizer) throws Exception {
        String action = request.getString("action");
        if (!active.getAsBoolean()) throw new IllegalStateException("CANCELLED");
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String packageName = foregroundPackage();
        Page page = new Page(root);
        AccessibilityNodeInfo target = target(request, root, page);
        PhoneActionSnapshot snapshot = snapshot(packageName, page, target, action, request.optString("package"));
        authorizer.authorize(snapshot);
        if (target != null) {
            // An approval covers the page it was given for; a page that changed while the user
            // was asked is not acted on.
            AccessibilityNodeInfo fresh = getRootInActiveWindow();
            Page again = new Page(fresh);
            if (!snapshot.sameTarget(snapshot(foregroundPackage(), again, target(request, fresh, again), action, ""))) {
                throw new IllegalStateException("SCREEN_CHANGED");
            }
        }
        JSONObject result = new JSONObject().put("ok", true).put("action", action);
        boolean dispatched = false;
        boolean verified = true;
        if (!"capture".equals(action)) {
            authorizer.beforeDispatch();
            if (!active.getAsBoolean()) throw new IllegalStateException("CANCELLED");
            switch (action) {
                case "tap":
                    verified = gesture(point(request.getInt("x"), request.getInt("y")), 60);
                    dispatched = true;
                    break;
                case "long_press":
                    verified = gesture(point(request.getInt("x"), request.getInt("y")),
                            Math.min(3000, request.optInt("duration_ms", 800)));
                    dispatched = true;
                    break;
                case "swipe": {
                    Path path = new Path();
                    path.moveTo(request.getInt("x1"), request.getInt("y1"));
                    path.lineTo(request.getInt("x2"), request.getInt("y2"));
                    verified = gesture(path, Math.min(3000, request.optInt("duration_ms", 450)));
                    dispatched = true;
                    break;
                }
                case "back":
                    dispatched = verified = performGlobalAction(GLOBAL_ACTION_BACK);
                    break;
                case "home":
                    dispatched = verified = performGlobalAction(GLOBAL_ACTION_HOME);
                    break;
                case "input": {
                    if (target == null || !target.isEditable()) throw new IllegalStateException("INPUT_TARGET_NOT_FOUND");
                    dispatched = verified = setText(target, request.optString("text"));
                    break;
                }
                case "open_app": {
                    String wanted = request.getString("package");
                    Intent launch = getPackageManager().getLaunchIntentForPackage(wanted);
                    if (launch == null) throw new IllegalStateException("APP_NOT_INSTALLED");
                    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    dispatched = true;
                    verified = AppLaunchVerifier.awaitForeground(wanted, active, new AppLaunchVerifier.Probe() {
                        @Override public String foregroundPackage() {
                            return SharkAccessibilityService.this.foregroundPackage();
                        }

                        @Override public void awaitNextCheck() throws Exception {
                            Thread.sleep(150);
                        }
                    });
                    result.put("foreground_verified", verified);
                    if (!verified) result.put("warning", "APP_NOT_FOREGROUND");
                    break;
                }
                default:
                    throw new IllegalArgumentException("UNSUPPORTED_PHONE_ACTION");
            }
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        result.put("dispatched", dispatched).put("verified", verified)
                .put("package", dispatched ? foregroundPackage() : packageName)
                .put("screen_width", metrics.widthPixels).put("screen_height", metrics.heightPixels)
                .put("observation_id", UUID.randomUUID().toString());
        screenshot(result);
        return result;
    }

    private static Path point(float x, float y) {
        Path path = new Path();
        path.moveTo(x, y);
        return path;
    }

    /** Dispatches a one-stroke gesture and waits briefly for the system to finish it. */
    private boolean gesture(Path path, int durationMs) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean completed = new AtomicBoolean();
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, durationMs))).build();
        boolean accepted = dispatchGesture(gesture, new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription description) {
                completed.set(true);
                done.countDown();
            }

            @Override public void onCancelled(GestureDescription description) {
                done.countDown();
            }
        }, null);
        if (!accepted) throw new IllegalStateException("GESTURE_REJECTED");
        done.await(durationMs + 500L, TimeUnit.MILLISECONDS);
        return completed.get();
    }

    /** Adds the screen as JPEG; a failed screenshot is reported, not thrown. */
    private void screenshot(JSONObject result) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> image = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>("SCREENSHOT_TIMEOUT");
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult screenshot) {
                    try {
                        Bitmap bitmap = Bitmap.wrapHardwareBuffer(screenshot.getHardwareBuffer(),
                                screenshot.getColorSpace()).copy(Bitmap.Config.ARGB_8888, false);
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
                        image.set(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                    } catch (RuntimeException unreadable) {
                        error.set("SCREENSHOT_UNREADABLE");
                    } finally {
                        screenshot.getHardwareBuffer().close();
                        done.countDown();
                    }
                }

                @Override public void onFailure(int code) {
                    error.set("SCREENSHOT_FAILED_" + code);
                    done.countDown();
                }
            });
            done.await(3, TimeUnit.SECONDS);
        } catch (RuntimeException unavailable) {
            error.set("SCREENSHOT_UNAVAILABLE");
        }
        if (image.get() != null) result.put("screenshot_base64", image.get());
        else result.put("screenshot_error", error.get());
    }

    // The Douyin stages run on the main thread; each taps or types once and returns the next
    // stage message, or null so that the caller retries.

    private Page douyinPage() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root != null && DOUYIN.contentEquals(String.valueOf(root.getPackageName())) ? new Page(root) : null;
    }

    static boolean setText(AccessibilityNodeInfo field, CharSequence text) {
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    /** Clicks the node or its nearest clickable ancestor, around the callbacks. */
    static boolean click(AccessibilityNodeInfo node, Runnable started, Runnable completed, Runnable failed) {
        AccessibilityNodeInfo at = node;
        while (at != null && !at.isClickable()) at = at.getParent();
        started.run();
        if (at != null && at.isEnabled() && at.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            completed.run();
            return true;
        }
        failed.run();
        return false;
    }

    String inspectDouyinPage(Runnable started, Runnable completed, Runnable failed) {
        Page page = douyinPage();
        if (page == null || page.labelled("加载中") != null) {
            return DouyinPageClassifier.message(null);
        }
        // The shoot page shows its modes; the home feed shows the shoot button.
        if (page.labelled("写文字", "限时日常") != null) {
            return DouyinPageClassifier.message(DouyinPageClassifier.Stage.CAMERA_OPENED);
        }
        AccessibilityNodeInfo shoot = page.labelled("拍摄", "拍摄，按钮");
        return shoot != null && click(shoot, started, completed, failed)
                ? DouyinPageClassifier.message(DouyinPageClassifier.Stage.CAMERA_OPENED)
                : DouyinPageClassifier.message(null);
    }

    String inspectDouyinText(Runnable started, Runnable completed, Runnable failed) {
        return douyinTap(DouyinPageClassifier.Stage.TEXT_OPENED, started, completed, failed, "写文字");
    }

    String inspectDouyinPreviewNext(Runnable started, Runnable completed, Runnable failed) {
        return douyinTap(DouyinPageClassifier.Stage.PREVIEW_NEXT_TAPPED, started, completed, failed, "下一步");
    }

    String inspectDouyinPostWork(Runnable started, Runnable completed, Runnable failed) {
        return douyinTap(DouyinPageClassifier.Stage.POST_TAPPED, started, completed, failed, "发布", "发作品");
    }

    private String douyinTap(DouyinPageClassifier.Stage next, Runnable started, Runnable completed,
                             Runnable failed, String... labels) {
        Page page = douyinPage();
        AccessibilityNodeInfo target = page == null ? null : page.labelled(labels);
        return target != null && click(target, started, completed, failed)
                ? DouyinPageClassifier.message(next) : null;
    }

    String inspectDouyinBody(String body, Runnable inputStarted, Runnable inputCompleted,
                             Runnable inputFailed, Runnable tapStarted, Runnable tapCompleted,
                             Runnable tapFailed) {
        Page page = douyinPage();
        AccessibilityNodeInfo field = page == null ? null : page.find(AccessibilityNodeInfo::isEditable);
        if (field == null) return null;
        inputStarted.run();
        if (!setText(field, body)) {
            inputFailed.run();
            return null;
        }
        inputCompleted.run();
        AccessibilityNodeInfo next = page.labelled("下一步");
        return next != null && click(next, tapStarted, tapCompleted, tapFailed)
                ? DouyinPageClassifier.message(DouyinPageClassifier.Stage.NEXT_TAPPED) : null;
    }

    // The helpers behind WechatMomentsFlow.Device.

    /** Leaves any sub-page WeChat shows by going back twice. */
    void wechatResetPage() {
        if (WECHAT.equals(foregroundPackage())) {
            performGlobalAction(GLOBAL_ACTION_BACK);
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    boolean wechatGoHome() {
        return performGlobalAction(GLOBAL_ACTION_HOME);
    }

    /** One of the page names WechatMomentsFlow expects, from what WeChat shows. */
    String wechatPage() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || !WECHAT.contentEquals(String.valueOf(root.getPackageName()))) {
            return WechatMomentsFlow.PAGE_OTHER;
        }
        Page page = new Page(root);
        if (page.labelled("发表") != null && page.find(AccessibilityNodeInfo::isEditable) != null) {
            return WechatMomentsFlow.PAGE_COMPOSER;
        }
        if (page.labelled("拍照分享") != null) return WechatMomentsFlow.PAGE_MOMENTS;
        boolean tabs = page.labelled("通讯录") != null && page.labelled("发现") != null;
        if (tabs && page.labelled("朋友圈") != null) return WechatMomentsFlow.PAGE_DISCOVER;
        return tabs ? WechatMomentsFlow.PAGE_HOME : WechatMomentsFlow.PAGE_OTHER;
    }

    /** Taps or holds at a fraction of the screen; false when the system refuses the gesture. */
    boolean wechatPoint(double rx, double ry, int holdMs) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dispatchPoint((int) Math.round(rx * metrics.widthPixels),
                (int) Math.round(ry * metrics.heightPixels), holdMs);
    }

    boolean wechatTapPixel(int x, int y) {
        return dispatchPoint(x, y, 60);
    }

    private boolean dispatchPoint(int x, int y, int durationMs) {
        GestureDescription gesture = new GestureDescription.Builder().addStroke(
                new GestureDescription.StrokeDescription(point(x, y), 0, Math.max(1, durationMs))).build();
        return dispatchGesture(gesture, null, null);
    }

    void wechatSetClipboard(String text) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Shark", text));
    }

    /** The bounds of the text toolbar that offers 粘贴, among all windows; null when none shows. */
    Rect wechatToolbarBounds() {
        for (AccessibilityWindowInfo window : getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) continue;
            if (new Page(root).labelled("粘贴", "Paste") != null) {
                Rect bounds = new Rect();
                root.getBoundsInScreen(bounds);
                return bounds;
            }
        }
        return null;
    }

    int wechatScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
