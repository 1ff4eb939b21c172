/*
 * Drives the X app for XPostFlow through the accessibility service. open launches the app, and
 * observe turns the active window's node tree into an XPostFlow.View. compose, setText and submit
 * each take a fresh snapshot and find their node again before clicking or typing. Each observation
 * sends a diagnostic code and state string to the consumer and keeps the code for observationCode.
 * A window from another package reads as a loading view, while a missing root or an incomplete
 * tree throws a NODES_INCOMPLETE failure. open and submit refuse to act once the active supplier
 * reports false.
 */
package com.almetor.sharkagent;

import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** XPostFlow's device on the X app, read and driven through the accessibility service. */
final class AndroidXPostDevice implements XPostFlow.Device {
    /**
     * Labels of the compose button on the home timeline, in Chinese and English.
     */
    private static final String[] COMPOSE = {"发帖", "撰写", "Compose", "New post"};
    /**
     * "发帖" is also a COMPOSE label, which is why observe and submit look for these only once an
     * editable node exists.
     */
    private static final String[] POST = {"发帖", "发布", "Post"};
    /**
     * Case-insensitive, with the trailing .* only, so a label must start with one of these
     * audience words to match.
     */
    private static final String AUDIENCE = "(?i)(?:所有人|每个人|关注|仅自己可见|仅我可见|everyone|followers|only me|circle|圈子).*";
    /**
     * Wrapped in .* on both sides, so one of these login or verification words anywhere in a label
     * is enough.
     */
    private static final String GUARD = "(?i).*(?:登录|注册|验证|密码|log in|sign in|sign up|verify|password).*";

    private final SharkAccessibilityService service;
    private final BooleanSupplier active;
    private final Consumer<XPostDiagnostic> diagnostics;
    /**
     * Before the first report, observationCode returns LOCAL_GUARD.
     */
    private XPostDiagnostic.Code last = XPostDiagnostic.Code.LOCAL_GUARD;

    AndroidXPostDevice(SharkAccessibilityService service, BooleanSupplier active,
                       Consumer<XPostDiagnostic> diagnostics) {
        this.service = service;
        this.active = active;
        this.diagnostics = diagnostics;
    }

    @Override public void open() {
        // Checked before anything is launched, so a stopped task never brings X to the front.
        if (!active.getAsBoolean()) throw new IllegalStateException("任务已停止");
        // A null launch intent means the package has no launchable activity, and the task stops
        // with a message saying X is not installed.
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(XPostFlow.PACKAGE);
        if (launch == null) throw new IllegalStateException("手机上没有安装 X，已停止。");
        // NEW_TASK is required because the start comes from a service context, not an activity;
        // CLEAR_TOP returns to an existing instance of the launch activity.
        service.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override public XPostDiagnostic.Code observationCode() {
        return last;
    }

    @Override public XPostFlow.View observeUntil(long deadlineMillis) throws Exception {
        // Only checks the deadline against observationMillis() and then observes once; any waiting
        // and retrying is left to the caller.
        if (observationMillis() >= deadlineMillis) throw new TimeoutException();
        return observe();
    }

    private SharkAccessibilityService.Page page() {
        // A null root is reported and thrown rather than treated as another app being in front.
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            report(XPostDiagnostic.Code.NODES_INCOMPLETE, "root=0");
            throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.NODES_INCOMPLETE);
        }
        // String.valueOf turns a null package name into "null", so it mismatches and the method
        // returns null, which observe reads as X not yet in front.
        if (!XPostFlow.PACKAGE.contentEquals(String.valueOf(root.getPackageName()))) return null;
        SharkAccessibilityService.Page page = new SharkAccessibilityService.Page(root);
        // A partial tree throws instead of being read, so a missing editor or button is never
        // mistaken for a different page.
        if (!page.complete) {
            report(XPostDiagnostic.Code.NODES_INCOMPLETE, "complete=0");
            throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.NODES_INCOMPLETE);
        }
        return page;
    }

    @Override public XPostFlow.View observe() {
        SharkAccessibilityService.Page page = page();
        // Until X is in front the page counts as still loading, so the flow keeps waiting.
        if (page == null) {
            report(XPostDiagnostic.Code.LOADING, "foreground=0");
            return new XPostFlow.View(false, false, false, true, "", "", "", "", "", true);
        }
        // Editable nodes are skipped, so a draft whose text mentions a password does not count as
        // a login page.
        if (page.find(node -> !node.isEditable() && SharkAccessibilityService.label(node).matches(GUARD)) != null) {
            report(XPostDiagnostic.Code.LOCAL_GUARD, "guard=1");
            // The guard view carries a message asking the user to handle login or verification in
            // X themselves.
            return new XPostFlow.View(false, false, false, false, "", "", "", "", "X 需要登录或验证，请在 X 中手动处理。");
        }
        AccessibilityNodeInfo editor = page.find(AccessibilityNodeInfo::isEditable);
        // The post button is looked up only with an editor present; otherwise the home compose
        // button, labelled "发帖" too, would be read as the post button.
        AccessibilityNodeInfo post = editor == null ? null : page.labelled(POST);
        // Loading is either a loading label or any node whose class name ends in ProgressBar.
        boolean loading = page.labelled("加载中", "Loading") != null
                || page.find(node -> String.valueOf(node.getClassName()).endsWith("ProgressBar")) != null;
        if (editor != null && post != null) {
            // While the hint is shown, getText would return the placeholder, so the body is read
            // as empty instead.
            CharSequence text = editor.isShowingHintText() ? null : editor.getText();
            String body = text == null ? "" : text.toString();
            // The account is the first node whose label starts with "@".
            AccessibilityNodeInfo account = page.find(node -> SharkAccessibilityService.label(node).startsWith("@"));
            AccessibilityNodeInfo audience = page.find(node -> SharkAccessibilityService.label(node).matches(AUDIENCE));
            // The editor's resource id, or "" when it has none, goes into the "composer:" screen
            // key.
            String id = editor.getViewIdResourceName() == null ? "" : editor.getViewIdResourceName();
            report(XPostDiagnostic.Code.COMPOSER, "composer=1 enabled=" + (post.isEnabled() ? 1 : 0)
                    + " audience=" + (audience == null ? 0 : 1));
            return new XPostFlow.View(false, true, post.isEnabled(), true, body,
                    account == null ? "" : SharkAccessibilityService.label(account),
                    audience == null ? "" : SharkAccessibilityService.label(audience), "composer:" + id, "", loading);
        }
        boolean home = page.labelled(COMPOSE) != null;
        // The code is chosen in order: HOME if a compose label exists, else LOADING if loading,
        // else UNKNOWN_PAGE. A page with a progress bar and no compose label reports LOADING.
        report(home ? XPostDiagnostic.Code.HOME : loading ? XPostDiagnostic.Code.LOADING : XPostDiagnostic.Code.UNKNOWN_PAGE,
                "home=" + (home ? 1 : 0) + " loading=" + (loading ? 1 : 0));
        return new XPostFlow.View(home, false, false, true, "", "", "", home ? "home" : "", "", loading);
    }

    private void report(XPostDiagnostic.Code code, String state) {
        // Set before the consumer runs, so observationCode always matches the last diagnostic
        // sent.
        last = code;
        diagnostics.accept(new XPostDiagnostic(code, state));
    }

    private static void click(AccessibilityNodeInfo node, XPostDiagnostic.Code missing) {
        // No follow-up actions are run on the click; only its boolean result matters, and false
        // becomes a Failure with the caller's code.
        Runnable none = () -> { };
        if (!SharkAccessibilityService.click(node, none, none, none)) throw new XPostDiagnostic.Failure(missing);
    }

    @Override public void compose(XPostFlow.View home) {
        SharkAccessibilityService.Page page = page();
        // Not being in X and having no compose label both end in a HOME failure.
        AccessibilityNodeInfo compose = page == null ? null : page.labelled(COMPOSE);
        if (compose == null) throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.HOME);
        click(compose, XPostDiagnostic.Code.HOME);
    }

    @Override public void setText(String text) {
        SharkAccessibilityService.Page page = page();
        // The text goes into the first editable node; no editor, or a refused setText, gives
        // EDITOR_POSITION.
        AccessibilityNodeInfo editor = page == null ? null : page.find(AccessibilityNodeInfo::isEditable);
        if (editor == null || !SharkAccessibilityService.setText(editor, text)) {
            throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.EDITOR_POSITION);
        }
    }

    @Override public void submit(XPostFlow.View composer, boolean autoMode) {
        // Checked again here, so a stop that comes between setText and submit still prevents the
        // post click.
        if (!active.getAsBoolean()) throw new IllegalStateException("任务已停止");
        SharkAccessibilityService.Page page = page();
        // The same editor-first lookup as in observe, so the home compose button is never clicked
        // as the post button.
        AccessibilityNodeInfo post = page == null || page.find(AccessibilityNodeInfo::isEditable) == null
                ? null : page.labelled(POST);
        if (post == null) throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.UNKNOWN_PAGE);
        // A click that fails on a found post button is reported as SEMANTIC_DISABLED.
        click(post, XPostDiagnostic.Code.SEMANTIC_DISABLED);
    }
}
