package com.almetor.sharkagent;

/** The Douyin post stages and the messages AutomationCoordinator compares to follow them. */
final class DouyinPageClassifier {
    enum Stage { CAMERA_OPENED, TEXT_OPENED, NEXT_TAPPED, PREVIEW_NEXT_TAPPED, POST_TAPPED }

    private DouyinPageClassifier() {
    }

    /** Null means the Douyin page has not been recognised yet. */
    static String message(Stage stage) {
        if (stage == null) return "尚未识别抖音页面，尚未发布。";
        switch (stage) {
            case CAMERA_OPENED: return "已点开拍摄，尚未录制，尚未发布。";
            case TEXT_OPENED: return "已打开文字，尚未输入，尚未发布。";
            case NEXT_TAPPED: return "已点下一步，尚未发布。";
            case PREVIEW_NEXT_TAPPED: return "已点预览下一步，尚未发布。";
            case POST_TAPPED:
            default: return "已点发布，结果待核对，请在抖音查看，勿重复发布。";
        }
    }
}
