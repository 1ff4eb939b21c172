/*
 * Runs Shark agent work as background shell commands in Termux through its RUN_COMMAND service and
 * routes each result back to the caller's callback. Each request-sending method first checks
 * isAvailable, builds a TermuxCommandSpec and hands it to runCommand, which registers the callback
 * and a timeout under a fresh request id in static maps. Termux answers through a broadcast to
 * TermuxResultReceiver, which calls deliver, while runtime trace events arrive through progress.
 * Whichever of deliver or the timeout removes the callback from the map first is the one that
 * invokes it.
 */
package com.almetor.sharkagent;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Sends Shark tasks to the Termux-hosted local intelligence. */
final class TermuxAgentClient implements AgentClient {
  private static final String TAG = "SharkTermux";
  static final String EXTRA_REQUEST_ID = "com.almetor.sharkagent.REQUEST_ID";
  /**
   * Default wait of 315,000 ms (5 min 15 s) before a request fails locally; turns also pass it as
   * the cap alongside the shared session deadline.
   */
  private static final long CALLBACK_TIMEOUT_MS = 315_000L;
  /**
   * Static so that the static deliver and progress, called from the receiver, can find callbacks
   * registered by any client instance; removing an entry claims the right to answer it.
   */
  private static final ConcurrentHashMap<String, AgentClient.Callback> CALLBACKS =
      new ConcurrentHashMap<>();
  /**
   * Kept so that deliver and the launch-failure path can unpost a request's timeout from
   * MAIN_HANDLER.
   */
  private static final ConcurrentHashMap<String, Runnable> TIMEOUTS = new ConcurrentHashMap<>();
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
  private final Context context;

  /** Deadline shared by the turns of one session. */
  private TaskDeadline turnDeadline;

  /**
   * Session id that turnDeadline belongs to; a different id starts a new deadline.
   */
  private String turnSessionId;

  TermuxAgentClient(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * getPackageInfo throws when com.termux is absent, which is caught as false; otherwise the
   * result depends on whether the RUN_COMMAND permission is granted.
   */
  static boolean isAvailable(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.termux", 0);
      return context.checkSelfPermission("com.termux.permission.RUN_COMMAND") == PackageManager.PERMISSION_GRANTED;
    } catch (Exception missingTermux) {
      return false;
    }
  }

  @Override
  public void turn(String task, String observation, String screenshotBase64, String sessionId, int step,
      AgentClient.Callback callback) {
    // An empty image path makes turnInternal choose the screenshot or text-only spec.
    turnInternal(task, observation, screenshotBase64, sessionId, step, "", callback);
  }

  void turnWithImage(String task, String observation, String screenshotBase64, String sessionId, int step,
      String imagePath, AgentClient.Callback callback) {
    turnInternal(task, observation, screenshotBase64, sessionId, step, imagePath, callback);
  }

  /** Runs one task through Hermes native Computer Use. */
  void runNativeComputerUse(String task, AgentClient.Callback callback) {
    if (!isAvailable(context)) {
      callback.onError("Shark 本机通道尚未授权。");
      return;
    }
    String prompt = "你是 Shark 手机智能体，当前连接的是本机 Android 设备。"
        + "必须使用 android_computer_use 工具完成任务：先 capture 观察，再根据最新截图逐步 click、drag、scroll、type、key 或 focus_app；每个动作后重新 capture 验证结果，直到任务真正完成。坐标严格使用截图像素坐标。输入文字前先点击输入框。不要操作密码、验证码、生物识别或付款授权。不要声称完成未在截图中验证的动作。最终用中文简短报告结果。\n\n用户任务：\n"
        + (task == null ? "" : task.trim());
    // Uses the default timeout and a fresh deadline, not the per-session turn deadline.
    runCommand(TermuxCommandSpec.forHermesComputerUse(prompt), callback);
  }

  private void turnInternal(String task, String observation, String screenshotBase64, String sessionId, int step,
      String imagePath, AgentClient.Callback callback) {
    if (!isAvailable(context)) {
      callback.onError("Shark 本机通道尚未授权。");
      return;
    }
    // A new deadline starts when none exists, when step is 1 or less, or when the session id
    // changes (Objects.equals handles null ids); for example, step 3 of the same session keeps the
    // deadline created at step 1, so the whole loop shares one budget.
    if (turnDeadline == null || step <= 1 || !Objects.equals(turnSessionId, sessionId)) {
      turnDeadline = new TaskDeadline(SystemClock.elapsedRealtime());
      turnSessionId = sessionId;
    }
    // String concatenation turns a null task or observation into the text "null".
    String prompt = "你是 Shark 手机智能体。应用 android-computer-use Skill 的连续视觉循环。只返回一行 JSON，禁止解释和 Markdown。动作必须是 {\"type\":\"action\",\"action\":\"open_app\",\"package\":\"com.example\",\"requires_confirmation\":false} "
        + "这一结构；支持 tap/long_press/swipe/input/back/home/open_app/wait。截图是当前手机界面，坐标原点在左上角；每轮只返回一个最小动作。input.text 只能来自本轮用户请求，严禁输入观察文本、Shark 状态、历史回复或能力说明；用户用引号指定文字时必须逐字输入。输入文字前必须先用 tap 点击输入区域获得坐标；即使光标或键盘已显示也不能跳过 tap，下一轮再返回 input。若 input 后出现系统粘贴菜单且文字尚未出现，下一步点击“粘贴”，不要重复 input。屏幕已经出现目标文字时禁止再次 input，应继续下一步或返回 final。完成必须返回 {\"type\":\"final\",\"message\":\"结果\"}。发布、发送、下单或付款前必须 requires_confirmation=true。\n任务："
        + task + "\n步骤：" + step + "\n观察：" + observation;
    // Priority: a non-blank imagePath, then a non-blank base64 screenshot, then a text-only
    // prompt.
    TermuxCommandSpec spec = imagePath != null && !imagePath.trim().isEmpty()
        ? TermuxCommandSpec.forHermes(prompt, imagePath)
        : (screenshotBase64 != null && !screenshotBase64.trim().isEmpty()
            ? TermuxCommandSpec.forHermesScreenshot(prompt, screenshotBase64)
            : TermuxCommandSpec.forHermes(prompt));
    runCommand(spec, callback, CALLBACK_TIMEOUT_MS, turnDeadline);
  }

  void installSharkSkills(byte[][] assets, String bridgeToken, AgentClient.Callback callback) {
    if (!isAvailable(context)) {
      callback.onError("Shark 本机通道尚未授权。");
      return;
    }
    runCommand(TermuxCommandSpec.forSharkSkills(assets, bridgeToken), callback);
  }

  void saveModelCredential(String credential, AgentClient.Callback callback) {
    saveModelConfiguration(ModelConfiguration.defaultConfiguration(), credential, callback);
  }

  void testModelConnection(AgentClient.Callback callback) {
    if (!isAvailable(context)) {
      callback.onError("Shark 本机通道尚未授权。");
      return;
    }
    // The connection test uses its own 53,000 ms cap with a fresh deadline.
    runCommand(TermuxCommandSpec.forModelConnectionTest(), callback, 53_000L);
  }

  void saveModelConfiguration(
      ModelConfiguration configuration,
      String credential,
      AgentClient.Callback callback) {
    if (!isAvailable(context)) {
      callback.onError("Shark 本机通道尚未授权。");
      return;
    }
    // forModelConfiguration may reject input with IllegalArgumentException, whose message goes to
    // onError and nothing is sent.
    try {
      runCommand(TermuxCommandSpec.forModelConfiguration(configuration, credential), callback);
    } catch (IllegalArgumentException invalidInput) {
      callback.onError(invalidInput.getMessage());
    }
  }

  void cancelActiveRequests() {
    if (!isAvailable(context)) {
      return;
    }
    // Fire-and-forget: replies, errors and timeouts for the cancel command are discarded.
    runCommand(TermuxCommandSpec.forCancelHermes(), new AgentClient.Callback() {
      @Override public void onReply(String reply) {}

      @Override public void onError(String message) {}
    });
  }

  private void runCommand(TermuxCommandSpec spec, AgentClient.Callback callback) {
    runCommand(spec, callback, CALLBACK_TIMEOUT_MS);
  }

  private void runCommand(TermuxCommandSpec spec, AgentClient.Callback callback, long timeoutMs) {
    runCommand(
        spec,
        callback,
        timeoutMs,
        new TaskDeadline(SystemClock.elapsedRealtime()));
  }

  private void runCommand(
      TermuxCommandSpec spec,
      AgentClient.Callback callback,
      long timeoutMs,
      TaskDeadline deadline) {
    // A non-positive value means the budget is spent, so nothing is registered or sent and onError
    // fires at once.
    long effectiveTimeout =
        deadline.callbackTimeout(timeoutMs, SystemClock.elapsedRealtime());
    if (effectiveTimeout <= 0L) {
      callback.onError("Shark 任务预算已到期，没有发出新的操作。");
      return;
    }
    // The random id ties together the callback, timeout, trace records, PendingIntent and the
    // command's environment.
    String requestId = UUID.randomUUID().toString();
    // Registered before the intent is sent, so even a fast result finds its callback.
    CALLBACKS.put(requestId, callback);
    TaskTraceLog.record(context, requestId, "COMMAND_DISPATCH");
    callback.onProgress("正在发送到本机智能体…");
    // Removes both entries itself and reports only if it still owned the callback, so a result
    // that arrived first turns this into a no-op.
    Runnable timeout = () -> {
      AgentClient.Callback expired = CALLBACKS.remove(requestId);
      TIMEOUTS.remove(requestId);
      if (expired != null) {
        TaskTraceLog.record(context, requestId, "CALLBACK_EXPIRED");
        expired.onError("Shark 等待本机智能体超时，请重试或更换模型。");
      }
    };
    TIMEOUTS.put(requestId, timeout);
    MAIN_HANDLER.postDelayed(timeout, effectiveTimeout);
    Intent result = new Intent(context, TermuxResultReceiver.class);
    result.putExtra(EXTRA_REQUEST_ID, requestId);
    // FLAG_MUTABLE is required on Android 12 and later because Termux adds its result bundle to
    // this intent before sending it.
    int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
    }
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(context, requestId.hashCode(), result, pendingIntentFlags);
    Intent command = new Intent("com.termux.RUN_COMMAND");
    command.setComponent(new ComponentName("com.termux", "com.termux.app.RunCommandService"));
    command.putExtra("com.termux.RUN_COMMAND_PATH", spec.executable);
    // The request id is injected into the shell script only when the spec uses the -lc form.
    String[] traceArguments = TermuxTraceArguments.inject(spec.arguments, requestId);
    command.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", traceArguments);
    command.putExtra("com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home");
    command.putExtra("com.termux.RUN_COMMAND_BACKGROUND", true);
    command.putExtra("com.termux.RUN_COMMAND_PENDING_INTENT", pendingIntent);
    if (spec.stdin != null) {
      command.putExtra("com.termux.RUN_COMMAND_STDIN", spec.stdin);
    }
    try {
      context.startForegroundService(command);
    } catch (Exception errorDetail) {
      // Undoes the registration and unposts the timeout, so the callback receives only this launch
      // error.
      TaskTraceLog.record(context, requestId, "COMMAND_REJECTED");
      CALLBACKS.remove(requestId);
      Runnable pending = TIMEOUTS.remove(requestId);
      if (pending != null) {
        MAIN_HANDLER.removeCallbacks(pending);
      }
      // Exception text is sanitized before logging so that credentials are masked.
      Log.e(TAG, "Unable to start Termux command: " + TermuxDiagnosticSanitizer.sanitize(errorDetail.toString()));
      callback.onError("Shark 本机通道调用失败。");
    }
  }

  static void progress(Context context, AgentTraceEvent event) {
    // Events for ids with no pending callback are only traced; the map is read again on the main
    // thread because deliver or the timeout may remove the callback in between.
    if (!CALLBACKS.containsKey(event.requestId)) {
      TaskTraceLog.record(context, event.requestId, "RUNTIME_EVENT_WITHOUT_LISTENER");
      return;
    }
    TaskTraceLog.record(context, event.requestId, event.event);
    MAIN_HANDLER.post(() -> {
      AgentClient.Callback callback = CALLBACKS.get(event.requestId);
      if (callback != null) {
        callback.onProgress(event.userMessage());
      }
    });
  }

  static void deliver(Context context, String requestId, String stdout, String stderr, int exitCode) {
    TaskTraceLog.record(context, requestId, "RESULT_RECEIVED");
    // The timeout is cancelled before the callback is claimed; if the timeout already fired, the
    // callback is gone and the result is only traced.
    Runnable timeout = TIMEOUTS.remove(requestId);
    if (timeout != null) {
      MAIN_HANDLER.removeCallbacks(timeout);
    }
    AgentClient.Callback callback = CALLBACKS.remove(requestId);
    if (callback == null) {
      TaskTraceLog.record(context, requestId, "RESULT_WITHOUT_LISTENER");
      return;
    }
    // A non-zero exit, null stdout or blank stdout all count as failure; for example, exit 0 with
    // stdout "  " and empty stderr yields the "没有返回结果" message.
    if (exitCode != 0 || stdout == null || stdout.trim().isEmpty()) {
      Log.e(TAG, "Termux command failed, exit=" + exitCode + ", stdoutLength="
          + (stdout == null ? 0 : stdout.length()) + ", stderr=" + TermuxDiagnosticSanitizer.sanitize(stderr));
      callback.onError(TermuxErrorClassifier.userMessage(stderr, exitCode));
      TaskTraceLog.record(context, requestId, "UI_ERROR_DELIVERED");
    } else {
      callback.onReply(stdout.trim());
      TaskTraceLog.record(context, requestId, "UI_REPLY_DELIVERED");
    }
  }
}
