/*
 * Appends a fixed Chinese instruction saying the attachment could not be read; a null task becomes
 * empty.
 */
package com.almetor.sharkagent;

final class AttachmentFallbackPrompt {
  private AttachmentFallbackPrompt() {}

  static String appendTo(String task) {
    return (task == null ? "" : task)
        + "\n\n系统提示：当前视觉模型未能读取附件。禁止声称已经看过图片；"
        + "请仅根据用户文字、文件名和已知上下文继续。若完成请求必须知道画面细节，"
        + "请简洁说明并请用户补充描述。";
  }
}
