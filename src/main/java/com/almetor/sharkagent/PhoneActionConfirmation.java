/*
 * Builds the one-shot approval prompt shown to the user, made of a button label and a Chinese
 * message describing what will happen. The fixed-flow factories (speech upload, Douyin, WeChat
 * Moments, X) compose text from the body and flags they are given. create and createRemote first
 * ask a PhoneActionSnapshot for a policy decision, then derive the label and message from it. The
 * snapshot-based constructor binds the approval on that snapshot, and a page whose visible text is
 * incomplete cannot produce a confirmation.
 */
package com.almetor.sharkagent;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** One-shot human approval bound to a password-free phone target snapshot. */
final class PhoneActionConfirmation {
    /**
     * Each instance gets a fresh random value, so two prompts with identical text still have
     * distinct ids.
     */
    final String id = UUID.randomUUID().toString();
    final String buttonLabel;
    final String message;
    /**
     * True only for prompts built by speechUpload; every other path sets it false.
     */
    final boolean speechUpload;

    /**
     * Used only by xPost. Account and audience come from the supplied view, and no snapshot is
     * bound, so nothing here ties the approval to page content.
     */
    private PhoneActionConfirmation(String body, XPostFlow.View view, boolean duplicate) {
        speechUpload = false;
        buttonLabel = duplicate ? "仍要发布这条内容" : "发布这条内容";
        message = (duplicate ? "可能重复：10 分钟内已有相同正文的提交意图，请先检查平台记录。\n" : "")
                + "平台：X\n账号：" + view.account + "\n受众：" + view.audience
                + "\n正文：\n" + body + "\n仅批准本次发帖；页面变化后批准失效。";
    }

    private PhoneActionConfirmation(String label, String action, PhoneActionSnapshot page, boolean remote, String order) {
        speechUpload = false;
        // Runs before any text is built. It throws IllegalStateException when the page content is
        // incomplete; otherwise it marks the snapshot so that later sameTarget checks also require
        // identical content.
        page.bindApproval();
        buttonLabel = label;
        // The account, audience and attachment caveats are appended only when remote is true and
        // the target counts as a submission target with an empty risk string; order is either
        // empty or already starts with a newline.
        message = "将执行：" + label + "\n应用：" + page.packageName + "\n页面：" + page.title
                + "\n目标：" + (page.target.isEmpty() ? "无可读取标签的控件" : page.target)
                + "\n操作：" + ("long_press".equals(action) ? "长按" : "点击")
                + "\n当前页面内容：\n" + (page.content.isEmpty() ? "无可读取文字，请核对当前应用。" : page.content) + order
                + (remote && PublicationGuard.isSubmissionTarget(page.target, "")
                ? "\n发布账号：未独立核验；请依据上方实际页面内容核对。"
                + "\n受众：" + (page.privateAudienceVerified ? "原生页面明确选择了仅自己可见。" : "未知，未独立核验。")
                + "\n附件：未知，无法从完整可见文字确认图片、视频及其内容。"
                + "\n如果账号、受众或附件不符合你的意图，请在微信说明要修改的内容，或取消本次操作。"
                : "")
                + "\n仅批准本次操作；页面或内容变化后此次批准失效。";
    }

    /**
     * Shared by the speech, Douyin and WeChat factories; it stores the given text as is and binds
     * no snapshot.
     */
    private PhoneActionConfirmation(String label, String message, boolean speechUpload) {
        buttonLabel = label;
        this.message = message;
        this.speechUpload = speechUpload;
    }

    static PhoneActionConfirmation speechUpload(List<EditRequest.Video> videos, String endpoint) {
        StringBuilder message = new StringBuilder();
        for (EditRequest.Video video : videos) {
            // File names are untrusted local data; render them as controlled
            // text and never allow them to occupy the confirming display label.
            String name = new File(video.path).getName().replaceAll("\\p{Cntrl}", " ");
            message.append("将把视频《").append(name)
                    .append("》的音频上传到 ").append(endpoint).append(" 做语音识别。\n");
        }
        // Each video adds one line, so with an empty list the message is only this closing
        // sentence.
        message.append("仅本次任务；不点继续不上传任何音频。取消将结束任务。");
        return new PhoneActionConfirmation("继续", message.toString(), true);
    }

    static PhoneActionConfirmation douyinPost(String body, boolean duplicate, boolean generated) {
        return new PhoneActionConfirmation(duplicate ? "仍要发布这条内容" : "发布这条内容",
                (duplicate ? "可能重复：10 分钟内已有相同正文的提交意图，请先检查抖音作品列表。\n" : "")
                + (generated ? "正文由 Shark 生成，不是你直接输入的，请逐字核对。\n" : "")
                + "平台：抖音\n账号：未独立核验，以抖音当前登录账号为准。"
                + "\n受众：未独立核验，以发布页当前设置为准。"
                + "\n正文：\n" + body + "\n仅批准本次发作品；页面变化后批准失效。", false);
    }

    static PhoneActionConfirmation douyinPost(String body, boolean duplicate) {
        return douyinPost(body, duplicate, false);
    }

    static PhoneActionConfirmation wechatMoments(String body, boolean duplicate, boolean generated) {
        return new PhoneActionConfirmation(duplicate ? "仍要发表这条朋友圈" : "发表这条朋友圈",
                (duplicate ? "可能重复：10 分钟内已有相同正文的提交意图，请先检查朋友圈。\n" : "")
                + (generated ? "正文不是你直接输入的（取自 Shark 的回复或由 Shark 生成），请逐字核对。\n" : "")
                + "平台：微信朋友圈\n账号：未独立核验，以微信当前登录账号为准。"
                + "\n受众：未独立核验，以发表页“谁可以看”当前设置为准。"
                + "\n正文（已粘贴，微信不允许回读核对）：\n" + body
                + "\n仅批准本次发表；发表后只能确认页面是否返回，无法确认已发出。", false);
    }

    static PhoneActionConfirmation wechatMoments(String body, boolean duplicate) {
        return wechatMoments(body, duplicate, false);
    }

    static PhoneActionConfirmation create(String task, String action, PhoneActionSnapshot page, String risk) {
        return create(task, action, page, risk, false);
    }

    static PhoneActionConfirmation createRemote(String task, String action, PhoneActionSnapshot page, String risk) {
        return create(task, action, page, risk, true);
    }

    private static PhoneActionConfirmation create(String task, String action, PhoneActionSnapshot page, String risk, boolean remote) {
        PhoneSafetyPolicy.Decision decision = remote
                ? page.remoteDecision(task, action, risk) : page.decision(task, action, risk);
        // Any decision other than CONFIRM yields null, so callers must handle null as no prompt
        // from this path.
        if (decision != PhoneSafetyPolicy.Decision.CONFIRM) return null;
        // && binds tighter than ||. The local path throws for a submission target judged with the
        // caller's risk, or for a social package whose target is blank after trimming.
        if (!remote && (PublicationGuard.isSubmissionTarget(page.target, risk)
                || PublicationGuard.isSocialPackage(page.packageName) && page.target.trim().isEmpty())) {
            throw new PhoneTaskBoundary("PUBLICATION_CONTEXT_UNVERIFIED");
        }
        String label;
        String order = "";
        // Keywords are matched on this lowercased copy in a fixed order, with destructive words
        // first. A target "Delete and send" gives "确认删除", and "Repost" contains "post" and gives
        // "发布这条内容". An empty target with no match throws, and the fallback label quotes the
        // original, un-lowercased target.
        String target = page.target.toLowerCase(Locale.ROOT);
        // A remote food-order submission needs a complete order context. Its description is added
        // to the message, and an incomplete context throws instead of asking.
        if (remote && RemoteOrderContext.isFoodPackage(page.packageName) && RemoteOrderContext.isOrderSubmission(page.target)) {
            RemoteOrderContext context = RemoteOrderContext.inspect(page);
            if (!context.isComplete()) throw new PhoneTaskBoundary("ORDER_CONTEXT_INCOMPLETE");
            label = "提交这一个订单";
            order = "\n" + context.description();
        } else if (contains(target, "注销")) label = "确认注销";
        else if (contains(target, "卸载", "uninstall")) label = "确认卸载";
        else if (contains(target, "重置", "reset")) label = "确认重置";
        else if (contains(target, "清空", "erase")) label = "确认清空";
        else if (contains(target, "删除", "delete")) label = "确认删除";
        else if (contains(target, "转发", "forward")) label = "转发这条内容";
        else if (contains(target, "发送", "send")) label = "发送这条内容";
        else if (contains(target, "发布", "发表", "发帖", "发推", "发日常", "投稿",
                "publish", "post", "tweet")) label = "发布这条内容";
        else if (page.target.isEmpty()) throw new IllegalStateException("ACTION_CONFIRMATION_UNAVAILABLE");
        else label = ("long_press".equals(action) ? "长按「" : "点击「") + page.target + "」";
        return new PhoneActionConfirmation(label, action, page, remote, order);
    }

    /**
     * Plain case-sensitive substring test that returns true on the first word found. Callers pass
     * lowercased text, and with no words it returns false.
     */
    private static boolean contains(String value, String... words) {
        for (String word : words) if (value.contains(word)) return true;
        return false;
    }

    static PhoneActionConfirmation xPost(String body, XPostFlow.View view, boolean duplicate) {
        return new PhoneActionConfirmation(body, view, duplicate);
    }
}
