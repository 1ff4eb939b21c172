/*
 * Drives one X post through a fixed sequence: open the app, reach the home or composer page, type
 * the body, check body and audience, get confirmation unless automatic mode applies, record the
 * intent in the ledger, submit, and report the outcome as pending review. run calls step before
 * each phase, and step checks the active supplier before and after it updates state and notifies
 * callbacks, so a stop request aborts between phases. Device supplies page snapshots and actions,
 * and Callbacks receives progress, diagnostics and confirmation decisions. Once the intent is
 * saved, any later failure still yields UNKNOWN rather than STOPPED.
 */
package com.almetor.sharkagent;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** X 发帖状态机：打开、撰写、核对、保存提交意图、提交，结果一律待核对。 */
final class XPostFlow {
    static final String PACKAGE = "com.twitter.android";
    /**
     * Total budget for one awaitPage call, measured from its first observation; it also bounds
     * retries after NODES_INCOMPLETE.
     */
    static final long WAIT_MILLIS = 10_000L;

    /**
     * step sets the state field as phases begin, and run sets UNKNOWN or STOPPED directly when it
     * finishes.
     */
    enum State {
        OPEN, HOME, COMPOSE, INPUT, READY, CONFIRM, INTENT, SUBMIT, VERIFY, PUBLISHED, UNKNOWN, STOPPED
    }

    interface Device {
        void open() throws Exception;
        View observe() throws Exception;
        default void restart() throws Exception { open(); }
        void compose(View home) throws Exception;
        void setText(String text) throws Exception;
        void submit(View composer, boolean autoMode) throws Exception;

        /** 观察时钟（毫秒），用于计算等待超时。 */
        default long observationMillis() { return System.nanoTime() / 1_000_000L; }

        /** 两次观察之间的暂停。 */
        default void pauseObservation() throws Exception { Thread.sleep(100L); }

        /** 上次观察的诊断分类；默认视为本地防护。 */
        default XPostDiagnostic.Code observationCode() {
            return XPostDiagnostic.Code.LOCAL_GUARD;
        }

        /** 在截止时间前观察；默认实现忽略截止时间。 */
        default View observeUntil(long deadlineMillis) throws Exception { return observe(); }
    }

    interface Callbacks {
        void step(State state, String visible, String technical);
        default void failed(State state, XPostDiagnostic.Code reason) {}
        /** 每次观察后报告当前分类。 */
        default void observed(XPostDiagnostic.Code status) {}
        default void waitTimedOut(XPostDiagnostic.Code lastObservation) {}
        /**
         * Returning false makes run stop with the body kept; duplicate is true when the ledger saw
         * the same body within its window.
         */
        boolean confirm(String body, View fresh, boolean duplicate) throws Exception;
        void automaticSubmission();
    }

    /** 一次观察得到的页面字段快照。 */
    static final class View {
        final boolean home;
        final boolean composer;
        final boolean enabled;
        /**
         * A false value makes observe throw, so callers only ever receive safe pages.
         */
        final boolean safe;
        /**
         * While true and no other page is recognised, awaitPage keeps polling instead of failing.
         */
        final boolean loading;
        final String body;
        final String account;
        final String audience;
        final String identity;
        final String reason;

        View(boolean home, boolean composer, boolean enabled, boolean safe, String body,
             String account, String audience, String identity, String reason) {
            this(home, composer, enabled, safe, body, account, audience, identity, reason, false);
        }
        View(boolean home, boolean composer, boolean enabled, boolean safe, String body,
             String account, String audience, String identity, String reason, boolean loading) {
            this.home = home; this.composer = composer; this.enabled = enabled;
            this.safe = safe; this.loading = loading; this.body = body; this.account = account;
            this.audience = audience;
            this.identity = identity; this.reason = reason;
        }
        /**
         * Compares page flags and the four text fields but not enabled or loading; identity, body,
         * account and audience must be non-null or equals throws.
         */
        boolean samePage(View other) {
            return safe && other.safe && home == other.home && composer == other.composer
                    && identity.equals(other.identity) && body.equals(other.body)
                    && account.equals(other.account) && audience.equals(other.audience);
        }
    }

    static final class Result {
        final State state;
        final String message;
        final XPostDiagnostic.Code reason;
        Result(State state, String message) { this(state, message, XPostDiagnostic.Code.NONE); }
        Result(State state, String message, XPostDiagnostic.Code reason) {
            this.state = state;
            this.message = message;
            this.reason = reason;
        }
    }

    private final Device device;
    private final AutoMode mode;
    private final XPostLedger ledger;
    private final BooleanSupplier active;
    private final Callbacks callbacks;
    /**
     * Holds the last phase entered, so the failure path can name where the flow stopped.
     */
    State state = State.OPEN;

    XPostFlow(Device device, AutoMode mode, XPostLedger ledger, BooleanSupplier active,
              Callbacks callbacks) {
        this.device = device; this.mode = mode; this.ledger = ledger;
        this.active = active; this.callbacks = callbacks;
    }

    static boolean matches(String task) { return PublicationGuard.isXPublicationTask(task); }

    /** 取出用户明确给出的正文（“正文：”标记或成对引号）；没有则返回空，歧义则拒绝。 */
    static String explicitBody(String task) {
        // Matches 正文 or 内容, an optional 为 or 是, a full- or half-width colon and any whitespace;
        // for example "发帖 正文：你好" gives the remainder "你好", which is returned unchanged.
        Matcher marker = Pattern.compile("(?:正文|内容)(?:为|是)?[：:]\\s*",
                Pattern.DOTALL).matcher(task);
        if (marker.find()) {
            String remainder = task.substring(marker.end());
            // The second find resumes after the first marker, so a repeated marker anywhere later
            // makes the body ambiguous.
            if (marker.find()) throw invalidBody();
            return unquoteBody(remainder);
        }
        // Without a marker, the first opening quote starts the body; a straight apostrophe after a
        // letter or digit, as in "it's", is skipped.
        for (int index = 0; index < task.length(); index++) {
            char opener = task.charAt(index);
            if ("\"“「‘'".indexOf(opener) >= 0) {
                if (opener == '\''
                        && index > 0 && Character.isLetterOrDigit(task.charAt(index - 1))) {
                    continue;
                }
                // The body runs to the end of the task, so text after the closing quote (for
                // example "发 \"hi\" now") fails the closer check in unquoteBody.
                return unquoteBody(task.substring(index));
            }
            // A curly closing quote seen before any opener means the quotes are unbalanced.
            if ("”」’".indexOf(opener) >= 0) throw invalidBody();
        }
        return "";
    }

    private static IllegalArgumentException invalidBody() {
        return new IllegalArgumentException(
                "正文不完整或存在多段候选，请用 正文： 明确提供完整正文。");
    }

    private static String unquoteBody(String raw) {
        if (raw.trim().isEmpty()) throw invalidBody();
        char opener = raw.charAt(0);
        // The opener's index selects the closer at the same position in the closer string, pairing
        // each straight quote with itself and each curly or corner quote with its counterpart.
        int family = "\"“「‘'".indexOf(opener);
        // An unquoted remainder is returned as is, including any trailing whitespace.
        if (family < 0) return raw;

        char closer = "\"”」’'".charAt(family);
        // Trailing whitespace is ignored when checking that the text ends with the matching
        // closer.
        String body = raw.stripTrailing();
        if (body.length() < 2 || body.charAt(body.length() - 1) != closer)
            throw invalidBody();
        String content = body.substring(1, body.length() - 1);

        // 嵌套只接受保守判断：弯引号须成对配对；同形引号出现在内部即视为多段候选。
        int nesting = 0;
        for (int i = 0; i < content.length(); i++) {
            char value = content.charAt(i);
            // 字母或数字之间的撇号（英文缩写）不算收尾引号。
            if (opener != closer && value == opener) nesting++;
            if (value == closer) {
                boolean apostrophe = closer == '\''
                        && i > 0 && i + 1 < content.length()
                        && Character.isLetterOrDigit(content.charAt(i - 1))
                        && Character.isLetterOrDigit(content.charAt(i + 1));
                if (!apostrophe && (opener == closer || --nesting < 0))
                    throw invalidBody();
            }
        }
        // An unclosed inner opener or blank content is rejected.
        if (nesting != 0 || content.trim().isEmpty()) throw invalidBody();
        return content;
    }

    /** 生成的正文须为 1–280 字符，且不含凭据、联系方式或验证码类内容。 */
    static boolean safeGeneratedBody(String body) {
        // Length is counted in code points, so an emoji counts as one; the case-insensitive,
        // DOTALL pattern rejects keywords, sk- tokens, email-like text and standalone 11-digit
        // numbers starting with 1 and then 3–9.
        return body != null && !body.trim().isEmpty()
                && body.codePointCount(0, body.length()) <= 280
                && !body.matches("(?is).*(?:密码|凭据|验证码|身份证|api[_ -]?key|secret|password|bearer|sk-[a-z0-9]+|[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}|(?<![0-9])1[3-9][0-9]{9}(?![0-9])).*");
    }

    /**
     * The ratio must lie in [0, 1); the rounded result is clamped to the last pixel, e.g. 1080 ×
     * 0.9996 rounds to 1080 and becomes 1079.
     */
    static int coordinate(int measured, double ratio) {
        if (measured <= 0 || !Double.isFinite(ratio) || ratio < 0 || ratio >= 1)
            throw new IllegalArgumentException("screen geometry");
        return Math.min(measured - 1, (int) Math.round(measured * ratio));
    }

    private void check() {
        if (!active.getAsBoolean()) throw new IllegalStateException("任务已停止");
    }

    /**
     * Checking again after the callback keeps a stop requested during notification from reaching
     * the next device action.
     */
    private void step(State next, String visible, String technical) {
        check();
        state = next;
        callbacks.step(next, visible, technical);
        check();
    }

    private View observe() throws Exception { return observe(Long.MAX_VALUE); }

    /**
     * A local-guard block throws IllegalStateException with the page reason for the user, which
     * must be non-null; any other code throws a diagnostic Failure.
     */
    private View observe(long deadlineMillis) throws Exception {
        check(); View page = device.observeUntil(deadlineMillis); check();
        if (!page.safe) {
            // 本地安全阻断不是节点读取失败；它要求用户接管。
            XPostDiagnostic.Code code = device.observationCode();
            if (code == XPostDiagnostic.Code.LOCAL_GUARD) {
                throw new IllegalStateException(page.reason.isEmpty()
                        ? "出现登录、验证或不安全界面，请手动处理。" : page.reason);
            }
            throw new XPostDiagnostic.Failure(code);
        }
        return page;
    }

    /**
     * Polls until a composer page appears, or a home page when allowHome is set; the deadline
     * stays fixed at start plus WAIT_MILLIS across retries.
     */
    private View awaitPage(boolean allowHome) throws Exception {
        long start = device.observationMillis();
        XPostDiagnostic.Code last = XPostDiagnostic.Code.NONE;
        while (true) {
            long deadline = start + WAIT_MILLIS;
            View page;
            try {
                // 单次观察不超过整体等待的截止时间。
                page = observe(deadline);
            } catch (Exception failure) {
                XPostDiagnostic.Code code = XPostDiagnostic.exception(failure);
                callbacks.observed(code);
                // 节点不完整时，在原 10 秒预算内暂停后重读；超时仍以原始起点计算。
                if (code == XPostDiagnostic.Code.NODES_INCOMPLETE
                        && device.observationMillis() - start < WAIT_MILLIS) {
                    last = code;
                    check(); device.pauseObservation(); check();
                    continue;
                }
                // A timeout reports the last classification seen before the exception is rethrown.
                if (code == XPostDiagnostic.Code.TIMEOUT) callbacks.waitTimedOut(last);
                throw failure;
            }
            // LOCAL_GUARD after a safe page carries no specific classification, so it is derived
            // from the page flags, with composer taking precedence over home and home over
            // loading.
            last = device.observationCode();
            if (last == XPostDiagnostic.Code.LOCAL_GUARD) {
                last = page.composer ? XPostDiagnostic.Code.COMPOSER
                        : page.home ? XPostDiagnostic.Code.HOME
                        : page.loading ? XPostDiagnostic.Code.LOADING
                        : XPostDiagnostic.Code.UNKNOWN_PAGE;
            }
            callbacks.observed(last);
            // Checked before the page is accepted, so even a composer page observed at or after
            // 10,000 ms ends in TIMEOUT.
            if (device.observationMillis() - start >= WAIT_MILLIS) {
                callbacks.waitTimedOut(last); throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.TIMEOUT);
            }
            if (page.composer || (allowHome && page.home)) return page;
            // A non-loading page that is neither accepted nor, when home is not allowed, the home
            // page fails at once; a home page while waiting for the composer keeps polling.
            if (!page.loading && (allowHome || !page.home)) {
                XPostDiagnostic.Code code = device.observationCode();
                if (code != XPostDiagnostic.Code.LOCAL_GUARD) {
                    throw new XPostDiagnostic.Failure(code);
                }
                require(false, "当前为无法识别的 X 页面，已停止，请手动处理。");
            }
            check(); device.pauseObservation(); check();
        }
    }

    /** 正文为 null 时为 false；否则只含空白字符时为 true。 */
    static boolean blankBody(String body) {
        // isSpaceChar also covers no-break spaces that isWhitespace rejects; an empty string
        // yields true because allMatch holds on an empty stream.
        return body != null && body.codePoints().allMatch(
                code -> Character.isWhitespace(code) || Character.isSpaceChar(code));
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Checks page kind, then exact body text, then the enabled flag, throwing the first failing
     * diagnostic.
     */
    private void ready(View page, String body) {
        if (!page.composer) {
            XPostDiagnostic.Code code = device.observationCode();
            throw new XPostDiagnostic.Failure(code == XPostDiagnostic.Code.LOCAL_GUARD
                    ? XPostDiagnostic.Code.UNKNOWN_PAGE : code);
        }
        if (!body.equals(page.body)) throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.BODY_MISMATCH);
        if (!page.enabled) throw new XPostDiagnostic.Failure(XPostDiagnostic.Code.SEMANTIC_DISABLED);
    }

    /**
     * Exceptions from any phase are turned into a Result rather than propagated.
     */
    Result run(String taskId, String body, boolean privateRequired) {
        boolean intentSaved = false;
        try {
            // Enforces the same 1–280 code point limit as safeGeneratedBody, without its content
            // screening.
            require(body != null && !body.trim().isEmpty()
                    && body.codePointCount(0, body.length()) <= 280, "正文必须为 1–280 字符，请修改后重试。");
            step(State.OPEN, "正在打开 X…", "open_app " + PACKAGE);
            device.open();
            step(State.HOME, "正在核对 X 首页或撰写页…", "capture X.home");
            View home;
            try {
                home = awaitPage(true);
            } catch (Exception stale) {
                XPostDiagnostic.Code reason = XPostDiagnostic.exception(stale);
                // Only a timeout or editor-position failure triggers a restart, and only once; a
                // second failure reaches the outer catch.
                if (reason != XPostDiagnostic.Code.TIMEOUT
                        && reason != XPostDiagnostic.Code.EDITOR_POSITION) throw stale;
                // 超时或编辑框位置异常时只重启一次 X，再重新核对首页。
                step(State.OPEN, "X 页面异常，正在重新启动 X…", "restart_app " + PACKAGE);
                device.restart();
                step(State.HOME, "正在重新核对 X 首页…", "capture X.home");
                home = awaitPage(true);
            }
            View composer;
            if (home.composer) composer = home;
            else {
                step(State.COMPOSE, "正在打开撰写页…", "tap X.compose");
                device.compose(home);
                composer = awaitPage(false);
            }
            // Text is typed only into an empty composer, so the body is never mixed with an
            // existing draft.
            require(blankBody(composer.body), "检测到已有草稿，请手动处理");
            step(State.INPUT, "正在填写正文…", "input X.body len=" + body.codePointCount(0, body.length()));
            device.setText(body);
            step(State.READY, "正在核对正文与受众…", "capture X.ready");
            View view = observe();
            ready(view, body);
            require(!view.audience.isEmpty(), "无法读取受众，正文已保留，请手动处理。");
            // 要求仅自己可见时，无法证明当前受众即不得提交。
            require(!privateRequired || PublicationGuard.isPrivateAudienceControl(view.audience),
                    "X 受众不符合仅自己可见要求，正文已保留。");
            // A duplicate always forces manual confirmation, even with automatic mode on.
            boolean duplicate = ledger.duplicate(body);
            boolean automatic = mode.enabled() && !duplicate;
            if (!automatic) {
                step(State.CONFIRM, duplicate ? "可能重复发布，请确认…" : "请核对本次 X 发帖…", "confirm X.post");
                require(callbacks.confirm(body, view, duplicate), "已取消发布，正文已保留。");
            }
            // The page is read again after confirmation and must match the one confirmed, which
            // catches account, audience or body changes made during the dialog.
            check(); View fresh = observe(); ready(fresh, body);
            require(view.samePage(fresh),
                    "确认后页面或账号、受众已变化，正文已保留。");
            // Automatic mode is read again here, so turning it off after the first check still
            // requires a manual confirmation.
            if (automatic && !mode.enabled()) {
                // 自动模式在此期间被关闭：改为人工确认，并再次核对页面未变。
                step(State.CONFIRM, "自动模式已关闭，请确认…", "confirm X.post");
                require(callbacks.confirm(body, fresh, false), "已取消发布，正文已保留。");
                view = observe();
                ready(view, body);
                require(fresh.samePage(view), "确认后页面变化，已停止。");
                fresh = view;
                automatic = false;
            }
            // The intent is written before the tap, so an interruption after submission still
            // leaves a record that the ledger constructor turns into UNKNOWN.
            step(State.INTENT, "正在保存提交意图…", "persist X.intent");
            ledger.intent(taskId, body); intentSaved = true;
            step(State.SUBMIT, "正在提交 X 发帖…", "tap X.post");
            device.submit(fresh, automatic); check();
            if (automatic) callbacks.automaticSubmission();
            step(State.VERIFY, "正在核实发布结果…", "capture X.result");
            // The verification read cannot change the outcome; the ledger and result always report
            // UNKNOWN after submission.
            try { observe(); }
            catch (Exception ambiguous) { /* 结果验证失败不改变已提交事实 */ }
            ledger.result(taskId, XPostLedger.Status.UNKNOWN);
            state = State.UNKNOWN;
            return new Result(state, "已提交，结果待核对，请在 X 查看，勿重复发布。");
        } catch (Exception error) {
            // Exceptions from the failure callback are ignored so they cannot stop the Result from
            // being returned.
            try { callbacks.failed(state, XPostErrors.reason(error)); }
            catch (Exception ignoredStatusFailure) {}
            if (intentSaved) {
                try { ledger.result(taskId, XPostLedger.Status.UNKNOWN); }
                catch (Exception ledgerFailure) { /* 提交意图已在账本中 */ }
                state = State.UNKNOWN;
                return new Result(state, "结果待核对：提交意图已保存，无法确认是否派发或平台结果；未自动重试，请在 X 检查。" + (active.getAsBoolean() ? "" : "任务已停止。"));
            }
            // The phase name is taken before state becomes STOPPED, and the body is echoed so the
            // user can reuse it.
            String phase = state.name(); state = State.STOPPED;
            return new Result(state, "X 阶段 " + phase + "：" + (active.getAsBoolean()
                    ? XPostErrors.safe(error) : "任务已停止，未继续发布。") + "\n正文已保留：\n"
                    + body, XPostErrors.reason(error));
        }
    }
}
