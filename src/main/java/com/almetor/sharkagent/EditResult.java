/*
 * Holds a reply message and, for edits, a video URI that is checked to be a content URI. preview
 * and share turn that URI into intent specs for viewing or sending, or return null when no video
 * is attached.
 */
package com.almetor.sharkagent;

import android.content.Intent;

import java.net.URI;

/** One user-visible edit outcome plus the only app-trusted video URI it may expose. */
final class EditResult {
    /**
     * Fixed Chinese-language prompt text describing the current video editing capability.
     */
    static final String CAPABILITY_PROMPT = "Shark 会剪辑视频：请用户点 + 附上一个视频，可连续添加最多 6 个视频，再说一句怎么剪；剪好后可在结果卡片中预览或分享，发布由你自己确认，Shark 不代发布。这是当前已有的剪辑能力，高于历史回复中‘不能剪视频’的描述；不要否认此能力，也不要虚构尚未完成的成片。";

    final String message;
    private final String videoUri;

    private EditResult(String message, String videoUri) {
        // A null message becomes empty, and the text is trimmed.
        this.message = message == null ? "" : message.trim();
        this.videoUri = videoUri;
    }

    /**
     * Reply text is passed through ToolMarkup.clean and never carries a video.
     */
    static EditResult reply(String message) {
        return new EditResult(ToolMarkup.clean(message), null);
    }

    static EditResult edited(String message, String videoUri) {
        if (videoUri == null) {
            throw new IllegalArgumentException("Missing edited video URI");
        }
        URI uri = URI.create(videoUri);
        if (!"content".equals(uri.getScheme())
                || uri.getRawAuthority() == null || uri.getRawAuthority().isEmpty()
                || uri.getRawPath() == null || uri.getRawPath().isEmpty()) {
            throw new IllegalArgumentException("Edited video requires a content URI");
        }
        return new EditResult(message, videoUri);
    }

    boolean hasVideo() { return videoUri != null; }

    IntentSpec preview() {
        return hasVideo() ? new IntentSpec(videoUri, false) : null;
    }

    IntentSpec share() {
        return hasVideo() ? new IntentSpec(videoUri, true) : null;
    }

    /**
     * Send specs add the stream extra and a chooser title; both kinds grant read access to the URI
     * and start in a new task.
     */
    static final class IntentSpec {
        final String action;
        final String uri;
        final String mimeType = "video/mp4";
        final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        final String streamExtra;
        final String chooserTitle;

        private IntentSpec(String uri, boolean send) {
            this.uri = uri;
            action = send ? Intent.ACTION_SEND : Intent.ACTION_VIEW;
            streamExtra = send ? Intent.EXTRA_STREAM : null;
            chooserTitle = send ? "把成片交给…" : null;
        }
    }
}
