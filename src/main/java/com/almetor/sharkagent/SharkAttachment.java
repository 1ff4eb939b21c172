/*
 * Models one file the user picked on the phone (display name, MIME type and readable path) and
 * turns one or more of them into text appended to a request prompt. The static addToPrompt hands a
 * single attachment to the instance form and lists several as numbered lines. Selection holds the
 * picked list: a non-media file stands alone, at most one audio file is kept, videos are capped at
 * EditRequest.MAX_VIDEOS, and a repeated path is refused.
 */
package com.almetor.sharkagent;

import java.util.ArrayList;
import java.util.List;

final class SharkAttachment {
  final String displayName;
  final String mimeType;
  final String localPath;

  /**
   * Each value is trimmed, and a null or blank one falls back to a default, so the fields are
   * never null and later string calls need no null checks.
   */
  SharkAttachment(String displayName, String mimeType, String localPath) {
    this.displayName = valueOr(displayName, "未命名素材");
    this.mimeType = valueOr(mimeType, "application/octet-stream");
    this.localPath = valueOr(localPath, "");
  }

  boolean isImage() {
    return mimeType.startsWith("image/");
  }

  /**
   * A video MIME type whose display name EditRequest.audioFileName accepts counts as audio, not
   * video, so no attachment is ever both.
   */
  boolean isVideo() {
    return mimeType.startsWith("video/") && !isAudio();
  }

  boolean isAudio() {
    return mimeType.startsWith("audio/") || EditRequest.audioFileName(displayName);
  }

  /**
   * An empty list returns the request unchanged, and one attachment uses the instance form so its
   * wording matches the single-file case.
   */
  static String addToPrompt(String request, List<SharkAttachment> attachments) {
    if (attachments.isEmpty()) {
      return request;
    }
    if (attachments.size() == 1) {
      return attachments.get(0).addToPrompt(request);
    }
    // One audio item anywhere is enough to pick the header that mentions audio.
    boolean hasAudio = false;
    for (SharkAttachment attachment : attachments) {
      hasAudio |= attachment.isAudio();
    }
    StringBuilder prompt =
        new StringBuilder(request)
            .append(hasAudio ? "\n\n用户附加了手机本地视频和音频。\n" : "\n\n用户附加了多个手机本地视频。\n");
    // Only videos advance the counter, so [video, audio, video] is labelled video 1, audio, video
    // 2.
    int videoNumber = 0;
    for (int i = 0; i < attachments.size(); i++) {
      SharkAttachment attachment = attachments.get(i);
      String label;
      if (attachment.isAudio()) {
        label = "音频";
      } else {
        label = "视频 " + (++videoNumber);
      }
      // Carriage returns and newlines in the name become spaces, so each attachment stays on its
      // own line of the prompt.
      prompt
          .append(label)
          .append(" 文件名：")
          .append(attachment.displayName.replace('\n', ' ').replace('\r', ' '))
          .append(" · Termux 可读取路径：")
          .append(attachment.localPath)
          .append('\n');
    }
    return prompt.append("请结合这些素材完成请求；不要假装已经读取未能读取的文件。").toString();
  }

  /**
   * The audio wording omits the MIME type and flattens line breaks in the name; the generic
   * wording prints name, type and path on separate lines.
   */
  String addToPrompt(String request) {
    if (isAudio()) {
      return request
          + "\n\n用户附加了一个手机本地音频。\n音频 文件名："
          + displayName.replace('\n', ' ').replace('\r', ' ')
          + " · Termux 可读取路径："
          + localPath
          + "\n请结合这个素材完成请求；不要假装已经读取未能读取的文件。";
    }
    return request
        + "\n\n用户附加了一个手机本地素材。\n文件名："
        + displayName
        + "\n类型："
        + mimeType
        + "\nTermux 可读取路径："
        + localPath
        + "\n请结合这个素材完成请求；不要假装已经读取未能读取的文件。";
  }

  /**
   * Returns the trimmed value, or the fallback when the value is null or only whitespace.
   */
  private static String valueOr(String value, String fallback) {
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    return value.trim();
  }

  static final class Selection {
    private final List<SharkAttachment> attachments = new ArrayList<>();

    /**
     * Returns true only when the attachment was added. The list is cleared first if the new item
     * is neither video nor audio, or if the current first item is neither, so a non-media file
     * never shares the list.
     */
    boolean add(SharkAttachment attachment) {
      if (!attachment.isVideo() && !attachment.isAudio()
          || !attachments.isEmpty() && !attachments.get(0).isVideo() && !attachments.get(0).isAudio()) {
        attachments.clear();
      }
      // The duplicate check comes after any clearing and compares paths only.
      for (SharkAttachment existing : attachments) {
        if (existing.localPath.equals(attachment.localPath)) {
          return false;
        }
      }
      // A new audio file replaces any earlier one, so at most one audio stays.
      if (attachment.isAudio()) {
        attachments.removeIf(SharkAttachment::isAudio);
      }
      int videos = 0;
      for (SharkAttachment existing : attachments) {
        if (existing.isVideo()) {
          videos++;
        }
      }
      // Only videos count toward the cap, and an audio file is never refused by it.
      if (attachment.isVideo() && videos >= EditRequest.MAX_VIDEOS) {
        return false;
      }
      attachments.add(attachment);
      return true;
    }

    boolean isEmpty() {
      return attachments.isEmpty();
    }

    /**
     * Returns a copy, so callers can iterate while the selection changes.
     */
    List<SharkAttachment> snapshot() {
      return new ArrayList<>(attachments);
    }

    void remove(SharkAttachment attachment) {
      attachments.remove(attachment);
    }

    void clear() {
      attachments.clear();
    }
  }
}
