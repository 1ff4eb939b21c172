/*
 * Saves a model configuration and tests the active model route, each on its own background thread,
 * and turns failure codes into user-facing Chinese messages. Both worker methods report back only
 * by posting to a main-looper Handler, so callbacks run on the UI thread. Saving stores the
 * configuration and secret first, then selects the saved API route. Testing opens the route and
 * either runs a USB connection check or sends a tiny chat request and requires a non-empty reply.
 * Every failure's exception message is passed through friendlyError before it reaches the
 * callback.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Saves the model configuration and checks the selected model route.
final class EmbeddedSettingsClient {
    /**
     * Holds the application context rather than the caller's context, so the background threads do
     * not keep the caller alive.
     */
    private final Context context;
    private final AgentSecureStore store;
    /**
     * Worker threads never invoke the callback directly; every reply or error goes through this
     * Handler onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    EmbeddedSettingsClient(Context context) {
        this.context = context.getApplicationContext();
        this.store = new AgentSecureStore(context);
    }

    /**
     * Runs off the calling thread and returns immediately; the result arrives later through the
     * callback.
     */
    void saveModelConfiguration(ModelConfiguration configuration, String secret,
                                AgentClient.Callback callback) {
        new Thread(() -> {
            try {
                store.saveModel(configuration, secret);
                // Runs only after saveModel returns normally, so a failed save leaves the route
                // selection unchanged.
                ActiveModelRoute.selectSavedApi(context);
                // Success is reported as a fixed token rather than display text; only errors go
                // through friendlyError.
                main.post(() -> callback.onReply("SHARK_MODEL_KEY_READY"));
            } catch (Exception error) {
                // The exception message is treated as an error code; a null message becomes
                // UNKNOWN and gets the default text.
                main.post(() -> callback.onError(friendlyError(error.getMessage())));
            }
        }, "shark-model-save").start();
    }

    void testModelConnection(AgentClient.Callback callback) {
        new Thread(() -> {
            // A fresh id per test, so every diagnostic recorded while opening this route shares
            // one trace id.
            String traceId = UUID.randomUUID().toString();
            try {
                ActiveModelRoute route = ActiveModelRoute.open(context,
                        ModelRouteMetadata.Operation.CONNECTION_TEST,
                        diagnostic -> TaskTraceLog.recordModel(context, traceId, diagnostic));
                // try-with-resources closes the transport on every exit: the USB early return,
                // normal completion and any thrown error.
                try (ModelTransport transport = route.transport) {
                    // A USB transport is checked with checkConnection instead of a chat request;
                    // returning here skips request building, and the transport is still closed.
                    if (transport instanceof UsbCodexTransport) {
                        ((UsbCodexTransport) transport).checkConnection();
                        main.post(() -> callback.onReply("SHARK_USB_CONNECTION_READY"));
                        return;
                    }
                    // A minimal chat-style request: at most 128 tokens and a single user message
                    // asking the model to reply only OK.
                    JSONObject request = new JSONObject()
                            .put("max_tokens", 128)
                            .put("messages",
                            new JSONArray().put(new JSONObject()
                                    .put("role", "user").put("content", "只回复 OK")));
                    // Reads choices[0].message.content; a missing choices array or message object
                    // throws a JSON exception that the outer catch reports, while a missing
                    // content field yields an empty string.
                    String reply = new JSONObject(transport.request(request))
                            .getJSONArray("choices").getJSONObject(0)
                            .getJSONObject("message").optString("content");
                    // Whitespace-only content counts as empty; MODEL_EMPTY_REPLY has no case in
                    // friendlyError, so the user sees the default message.
                    if (reply.trim().isEmpty()) throw new IllegalStateException(
                            "MODEL_EMPTY_REPLY");
                    main.post(() -> callback.onReply("SHARK_MODEL_CONNECTION_READY"));
                }
            } catch (Exception error) {
                main.post(() -> callback.onError(friendlyError(error.getMessage())));
            }
        }, "shark-model-test").start();
    }
    /**
     * Maps an error code to one message, checking in order: the X_LOCAL_ prefix, the HTTP 5xx
     * pattern, then exact matches in the switch.
     */
    static String friendlyError(String code) {
        // Null is replaced before any string call, so the later checks never see null, and UNKNOWN
        // falls through to the default.
        if (code == null) code = "UNKNOWN";
        // Local X post diagnostics carry their own code after the prefix.
        if (code.startsWith("X_LOCAL_")) {
            // The suffix must name an XPostDiagnostic.Code constant exactly; for example
            // X_LOCAL_FOO fails valueOf with IllegalArgumentException and gets the LOCAL_GUARD
            // explanation.
            try {
                return XPostDiagnostic.explanation(XPostDiagnostic.Code.valueOf(
                        code.substring("X_LOCAL_".length())));
            } catch (IllegalArgumentException ignored) {
                return XPostDiagnostic.explanation(XPostDiagnostic.Code.LOCAL_GUARD);
            }
        }
        // String.matches must cover the whole string, so MODEL_HTTP_503 matches but
        // MODEL_HTTP_5030 does not; matching codes return here and never reach the switch.
        if (code.matches("MODEL_HTTP_5[0-9]{2}")) {
            return "暂时无法连接，请稍后重试；手机操作不会自动重复。";
        }
        // Codes that share a message are stacked as fall-through cases; any code not listed,
        // including MODEL_EMPTY_REPLY, gets the default text.
        switch (code) {
            case "MODEL_HTTP_401":
            case "MODEL_HTTP_403":
                return "连接信息可能已失效，请在连接设置中核对并重新保存。";
            case "MODEL_HTTP_402": return "当前服务暂不可用，请检查连接设置或联系支持后重试；不会自动切换其他服务。";
            case "MODEL_HTTP_400":
            case "MODEL_HTTP_404":
                return "当前模型无法处理这次请求，请更换模型；如有图片，请选择能理解图片的模型。";
            case "MODEL_HTTP_429":
                return "当前服务繁忙或暂不可用，请稍后重试。";
            case "MODEL_REQUEST_LIMIT":
                return "本次任务已停止，尚未完成。请先核对手机上的实际结果，再决定下一步。";
            case "MODEL_DID_NOT_EXECUTE":
                return "这次没有执行手机操作。请更换模型后重试，并核对手机上的实际结果。";
            case "PHONE_RESULT_NOT_VERIFIED":
            case "PHONE_OBSERVATION_MISSING":
                return "手机任务尚未通过最终界面核验，不能确认完成。请核对屏幕上的实际结果。";
            case "PHONE_OBSERVATION_STALE":
            case "PHONE_OBSERVATION_NOT_DELIVERED":
            case "PHONE_OBSERVATION_REQUIRED":
                return "当前界面需要重新识别，已拦截使用旧截图的操作。请重试任务，Shark 会重新观察。";
            case "PUBLISH_AUDIENCE_NOT_VERIFIED":
                return "尚未核实‘仅自己可见’，或当前按钮无法识别，Shark 已阻止这次点击。请先确认可见范围；不会先公开发布再改私密。";
            case "MODEL_INVALID_REQUEST":
            case "MODEL_CONFIG_INVALID":
            case "MODEL_CONTENT_UNSUPPORTED":
                return "当前模型无法处理这次请求，请在设置中更换模型后重试。";
            case "MODEL_INVALID_RESPONSE":
                return "没有收到可用的回复，手机操作未继续。请检查连接设置后重试。";
            case "MODEL_RESPONSE_INCOMPLETE":
                return "回复被截断，手机操作未继续。请缩短要求或更换模型后重试。";
            case "MODEL_RESPONSE_TOO_LARGE":
                return "回复内容太长，手机操作已停止。请把任务拆成较小的步骤后重试。";
            case "MODEL_NETWORK": return "模型网络连接失败，请检查网络或服务状态后重试。";
            case "MODEL_STREAM_FAILED":
            case "MODEL_STREAM_INCOMPLETE":
                return "回复中断，手机操作未继续。请检查连接后重试。";
            case "MODEL_TIMEOUT":
            case "TASK_TIMEOUT":
                return "等待超时，任务已停止。请检查网络或模型服务后重试，不会继续操作手机。";
            case "MODEL_CATALOG_INVALID": return "无法读取模型列表，请重新获取，或在连接设置中手动填写模型。";
            case "MODEL_CATALOG_PAGINATION_UNSUPPORTED": return "服务商目录分页格式暂未适配，无法展示完整目录。请使用高级手动输入。";
            case "MODEL_CATALOG_LIMIT": return "目录超过安全上限（5000 项、100 页或 4MB/页），未展示不完整结果。请联系服务商或使用高级手动输入。";
            case "MODEL_PROVIDER_UNSUPPORTED":
            case "MODEL_PROTOCOL_UNSUPPORTED": return "当前连接方式暂不支持，请在设置中重新选择。";
            case "MODEL_CATALOG_UNAVAILABLE": return "暂时无法获取模型列表，请在连接设置中手动填写模型。";
            case "API_KEY_REQUIRED": return "请打开设置中的连接设置，填写连接信息并保存，再测试连接。";
            case "MODEL_PLAN_LIMIT":
            case "MODEL_PLAN_UNAVAILABLE": return "当前服务暂不可用，任务已停止。请检查连接设置或联系支持后重试。";
            case "MODEL_AUTH_REQUIRED": return "尚未配置当前服务的有效密钥，请保存后重试。";
            case "LAN_RUNTIME_UNAVAILABLE": return "电脑没有完成这次请求，请检查电脑上的登录与连接后重试。";
            case "LAN_PAIRING_REQUIRED":
            case "LAN_PAIRING_EXPIRED":
                return "电脑连接已失效，请在电脑上生成新的配对码后重新连接。";
            case "LAN_PAIRING_INVALID":
            case "LAN_PAIRING_RESPONSE_INVALID":
                return "配对没有成功，请重新粘贴电脑上本次生成的完整配对码。";
            case "LAN_PAIR_ALREADY_USED":
                return "配对码已使用，请在电脑上生成新的配对码。";
            case "LAN_DEVICE_REJECTED":
                return "无法确认要连接的电脑，请检查两台设备是否在同一网络，再重新配对。";
            case "LAN_TLS_REJECTED":
                return "无法安全连接这台电脑，请重新粘贴它当前显示的配对码。";
            case "LAN_TIMEOUT":
            case "LAN_NETWORK_ERROR":
                return "无法连接电脑，请确认电脑已开机，且与手机在同一网络，再重新配对。";
            case "LAN_BRIDGE_BUSY": return "电脑正在处理其他任务，请等它完成后再试。";
            case "LAN_UNEXPECTED_429": return "电脑暂时无法处理请求，请稍后重试；仍失败时请联系支持。";
            case "USB_PAIRING_REQUIRED":
            case "USB_PAIRING_EXPIRED":
                return "电脑连接已失效，请保持电脑开机并重新配对。";
            case "USB_CONNECTION_UNAVAILABLE":
                return "未能连接电脑，请检查数据线和电脑上的连接窗口，再重新配对。";
            case "USB_PAIRING_INVALID":
                return "配对码不完整，请重新粘贴电脑上本次生成的完整配对码。";
            case "USB_HEALTH_INVALID":
                return "电脑尚未准备好，请在电脑上重新打开连接窗口后再试。";
            case "ACTION_CONFIRMATION_UNAVAILABLE":
                return "当前操作或页面内容无法完整核对，未执行此操作。请在目标应用内核对处理。";
            case "SCREEN_CHANGED":
                return "页面或内容已变化，未执行原来的操作。请核对当前页面后重新发起任务。";
            case "CONFIRMATION_EXPIRED":
                return "确认已超时，任务停止，没有继续操作手机。";
            case "CANCELLED":
                return "任务已停止。";
            case "TURN_LIMIT": return "本次任务已达到安全步骤上限，请核实进度后继续。";
            case "ASR_UNSUPPORTED":
                return "当前模型服务不支持语音识别，请在设置里的“语音识别服务”覆盖项配置其他服务。";
            case "ASR_CONFIG_INVALID":
            case "ASR_CONFIG_REQUIRED":
                return "请在设置里的“语音识别服务”填写服务地址、模型名和密钥。";
            case "ASR_TOO_LONG": return "素材太长，请先缩短";
            case "ASR_TIMEOUT": return "语音识别超时，请稍后重试。";
            case "ASR_CAPTIONS_DENSE":
            case "ASR_CAPTIONS_TOO_MANY":
                return "语音字幕过多，请缩短成片后重试。";
            case "ASR_FAILED":
            case "ASR_AUDIO_INVALID":
            case "ASR_INVALID_RESPONSE": return "语音识别失败，请检查“语音识别服务”设置后重试。";
            case "STORE_FAILED":
            case "STORE_INVALID": return "本机安全存储不可用，请重新保存配置；若仍失败请联系支持。";
            case "WECHAT_NOT_LANDED": return "微信自动操作尚未落地，请手动处理，未操作手机。";
            case "MEITUAN_NOT_LANDED": return "美团下单尚未落地，请手动处理，未操作手机。";
            case "DOUYIN_NOT_LANDED": return "抖音自动发布尚未落地，请手动处理，未操作手机。";
            // These cases are keyed by message text rather than by a code.
            case "当前 X 自动流程仅支持纯文字；请手动处理附件，尚未发布。": return "当前 X 自动流程仅支持纯文字；请手动处理附件，尚未发布。";
            case "无法生成可安全发布的正文，请明确提供正文。": return "无法生成可安全发布的正文，请明确提供正文。";
            case "正文不完整或存在多段候选，请用 正文： 明确提供完整正文。": return "正文不完整或存在多段候选，请用 正文： 明确提供完整正文。";
            // Unlike the message-keyed cases above it, this one returns different wording from its
            // key.
            case "X 发帖已停止，无法保存提交状态，请手动检查。": return "X 本地提交状态保存失败，已停止，请手动检查。";
            case "ACCESSIBILITY_REQUIRED": return "内容对话可以正常使用；操作手机需要先在系统设置中开启 Shark 无障碍服务。";
            case "APP_NOT_FOREGROUND": return "已请求打开应用，但未检测到目标应用进入前台。请检查 Shark 的后台弹出界面权限，或先手动打开目标应用再重试。";
            case "SYSTEM_PROTECTED_PAGE": return "当前是系统保护或密码页面，系统可能隐藏浮窗。Shark 已停止操作；请手动离开该页面后再继续普通应用任务。";
            case "PHONE_PRIVATE_PAGE": return "当前外卖页面可能包含收货地址、手机号或订单信息，已停止截图和上传。请在手机内手动核对，未执行本次下单或付款。";
            case "PAYMENT_HANDOFF": return "已到下单或付款环节，Shark 已停止自动点击。请核对商家、商品、地址和金额，由你手动提交或支付。";
            case "ATTACHMENT_TOO_LARGE":
            case "MODEL_INPUT_TOO_LARGE": return "图片或上下文过大，请使用较小的素材或开启新对话。";
            // Catches every unlisted code, including UNKNOWN and 4xx HTTP codes other than 400,
            // 401, 402, 403, 404 and 429.
            default:
                return "本次任务未完成，请检查连接设置或网络后重试；仍失败时请联系支持。";
        }
    }
}
