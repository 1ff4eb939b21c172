package com.almetor.sharkagent;

import android.content.Context;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * The persisted flags choose the route; the paired LAN and USB sessions live only in memory, so
 * after a restart a selected personal route has no session until paired again.
 */
final class ActiveModelRoute {
  private static PersonalCodexPairing usb;
  private static LanCodexSession lan;
  /**
   * Fixed for the whole process, so every open() in a functional build reuses one conversation.
   */
  private static final String internalConversationId = UUID.randomUUID().toString();
  final String model;
  final ModelTransport transport;

  private ActiveModelRoute(String model, ModelTransport transport) {
    this.model = model;
    this.transport = transport;
  }

  static synchronized void pair(Context context, String code) {
    PersonalCodexPairing next = new PersonalCodexPairing(code, SystemClock.elapsedRealtime());
    // Both flags are written in one commit so at most one personal route is selected. Memory
    // changes only after the commit succeeds, so a failed write keeps the previous session.
    if (!context.getSharedPreferences("shark_personal_route", Context.MODE_PRIVATE)
            .edit().putBoolean("usb_selected", true).putBoolean("lan_selected", false).commit()) {
      throw new IllegalStateException("STORE_FAILED");
    }
    usb = next;
    lan = null;
  }
  static synchronized void activateLan(Context context, LanCodexSession session) {
    // Validates the session first, so an expired credential throws before the stored selection
    // changes.
    session.credential(SystemClock.elapsedRealtime());
    if (!context.getSharedPreferences("shark_personal_route", Context.MODE_PRIVATE)
            .edit().putBoolean("lan_selected", true).putBoolean("usb_selected", false).commit()) {
      throw new IllegalStateException("STORE_FAILED");
    }
    lan = session;
    usb = null;
  }
  static synchronized void selectSavedApi(Context context) {
    if (!context.getSharedPreferences("shark_personal_route", Context.MODE_PRIVATE)
            .edit().putBoolean("usb_selected", false).putBoolean("lan_selected", false).commit()) {
      throw new IllegalStateException("STORE_FAILED");
    }
    usb = null;
    lan = null;
  }
  static boolean usbSelected(Context context) {
    return context.getSharedPreferences("shark_personal_route", Context.MODE_PRIVATE).getBoolean("usb_selected", false);
  }
  /**
   * Clears only the session and leaves the flag set, so open() then fails with
   * USB_PAIRING_REQUIRED instead of falling back to the saved API.
   */
  static synchronized void disconnect() { usb = null; }
  static synchronized void disconnectLan() { lan = null; }
  static boolean lanSelected(Context context) {
    return context.getSharedPreferences("shark_personal_route", Context.MODE_PRIVATE).getBoolean("lan_selected", false);
  }
  static boolean personalSelected(Context context) { return lanSelected(context) || usbSelected(context); }
  /**
   * credential() throwing IllegalStateException is treated as an invalid session; a missing
   * session also counts as invalid.
   */
  static synchronized boolean staleSelection(Context context) {
    boolean usbIsValid = false;
    boolean lanIsValid = false;
    long now = SystemClock.elapsedRealtime();
    try { if (lan != null) { lan.credential(now); lanIsValid = true; } } catch (IllegalStateException ignored) {}
    try { if (usb != null) { usb.credential(now); usbIsValid = true; } } catch (IllegalStateException ignored) {}
    return PersonalRouteState.stale(lanSelected(context), lanIsValid,
            usbSelected(context), usbIsValid);
  }

  static synchronized String description(Context context) {
    // LAN is checked before USB, the same order open() uses.
    if (lanSelected(context)) {
      try {
        if (lan == null) throw new IllegalStateException();
        lan.credential(SystemClock.elapsedRealtime());
        return "当前执行通道：本人订阅 · 局域网（" + lan.endpoint.host + "，认证有效）。Mac 需在线，连接需测试；不会使用 API 配置。";
      } catch (IllegalStateException ignored) {
        return "当前执行通道：本人订阅 · 局域网（等待重新配对）。不会回退付费 API。";
      }
    }
    if (!usbSelected(context)) {
      try {
        AgentSecureStore.Snapshot saved = new AgentSecureStore(context).loadModel();
        return "当前使用：" + ModelApiProfile.label(saved.config.provider) + " / " + saved.config.model + "。连接与手机工具能力需分别验证。";
      } catch (Exception ignored) {
        return "尚未配置可用模型。选择服务商并填写自己的连接信息。";
      }
    }
    try {
      if (usb == null) throw new IllegalStateException();
      usb.credential(SystemClock.elapsedRealtime());
      return "当前执行通道：本人订阅 · Mac USB（" + usb.description(SystemClock.elapsedRealtime()) + "）。不会使用下方 API 配置。";
    } catch (IllegalStateException ignored) {
      return "当前执行通道：本人订阅 · Mac USB（等待重新配对）。不会回退付费 API。";
    }
  }

  /**
   * When a personal route is selected but its session is missing or expired, this throws rather
   * than using the saved API configuration.
   */
  static synchronized ActiveModelRoute open(Context context,
                                            ModelRouteMetadata.Operation operation,
                                            ModelDiagnostic.Sink sink) throws Exception {
    if (operation == null) throw new IllegalArgumentException("MODEL_ROUTE_METADATA_INVALID");
    if (lanSelected(context)) {
      if (lan == null) throw new IllegalStateException("LAN_PAIRING_REQUIRED");
      lan.credential(SystemClock.elapsedRealtime());
      ModelRouteMetadata metadata = ModelRouteMetadata.personalCodexLan();
      return new ActiveModelRoute("codex-personal-lan", new LanCodexTransport(lan,
              diagnostic -> sink.record(diagnostic.withRoute(metadata, operation))));
    }
    if (usbSelected(context)) {
      if (usb == null) throw new IllegalStateException("USB_PAIRING_REQUIRED");
      usb.credential(SystemClock.elapsedRealtime());
      ModelRouteMetadata metadata = ModelRouteMetadata.personalCodex();
      return new ActiveModelRoute("codex-personal", new UsbCodexTransport(usb,
              diagnostic -> sink.record(diagnostic.withRoute(metadata, operation))));
    }
    AgentSecureStore store = new AgentSecureStore(context);
    AgentSecureStore.Snapshot saved = store.loadModel();
    ModelRouteMetadata metadata = ModelRouteMetadata.api(saved.config.provider);
    String conversationId;
    // OpenCode keeps one conversation id: the process-wide one in functional builds, otherwise the
    // persisted one. Other providers get a fresh id on every open.
    if (ModelApiProfile.openCode(saved.config.provider)) conversationId = InternalBuildEntry.isFunctionalBuild()
            ? internalConversationId : store.openCodeConversationId();
    else conversationId = UUID.randomUUID().toString();
    return new ActiveModelRoute(saved.config.model, new NativeModelTransport(saved.config, saved.key,
            url -> (HttpURLConnection) url.openConnection(),
            diagnostic -> sink.record(diagnostic.withRoute(metadata, operation)), conversationId));
  }
}
