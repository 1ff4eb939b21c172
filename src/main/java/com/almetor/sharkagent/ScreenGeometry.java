/*
 * Pure integer helpers for placing the overlay panel: bounds tests, keyboard offsets, clamping,
 * sizes bucketed by smallest screen width, and the coordinate prompt. Negative inputs are floored
 * at zero so raw measurements can be passed in.
 */
package com.almetor.sharkagent;

final class ScreenGeometry {
    private ScreenGeometry() { }

    static boolean intersectsDisplay(
        int laneLeft,
        int laneTop,
        int laneRight,
        int laneBottom,
        int displayWidth,
        int displayHeight) {
        // Right and bottom are exclusive: the rectangle must be non-empty and overlap the display,
        // so a lane whose left equals displayWidth does not intersect.
        return displayWidth > 0 && displayHeight > 0
            && laneRight > laneLeft && laneBottom > laneTop
            && laneRight > 0 && laneBottom > 0
            && laneLeft < displayWidth && laneTop < displayHeight;
    }

    static int compactPanelBottomOffset(
        int currentOffset,
        int keyboardOverlap,
        boolean imeVisible) {
        // With no keyboard the panel returns to the bottom edge; with one it only rises, so
        // current 40 and overlap 300 give 300, while current 400 stays 400.
        if (!imeVisible) return 0;
        if (keyboardOverlap > 0) return Math.max(currentOffset, keyboardOverlap);
        return Math.max(0, currentOffset);
    }

    static int keyboardOverlap(int imeBottom, int screenHeight) {
        return Math.max(0, imeBottom - Math.max(0, screenHeight));
    }

    static int clampOverlayOffset(
        int requestedOffset,
        int availablePixels,
        int overlaySize) {
        // Available 1000, size 300 and request 900 clamp to 700; an overlay larger than the space
        // pins to 0.
        int maximum = Math.max(0, availablePixels - Math.max(0, overlaySize));
        return Math.max(0, Math.min(maximum, requestedOffset));
    }

    static int panelSidePaddingDp(int smallestWidthDp) {
        // Buckets are at most 300dp, at most 360dp and larger; the header helpers below use the
        // same breakpoints.
        if (smallestWidthDp <= 300) return 8;
        if (smallestWidthDp <= 360) return 12;
        return 18;
    }

    static int headerControlWidthDp(int smallestWidthDp) {
        if (smallestWidthDp <= 300) return 32;
        if (smallestWidthDp <= 360) return 36;
        return 40;
    }

    static int headerLogoSizeDp(int smallestWidthDp) {
        if (smallestWidthDp <= 300) return 34;
        if (smallestWidthDp <= 360) return 38;
        return 44;
    }

    static int headerTitleTextSp(int smallestWidthDp) {
        if (smallestWidthDp <= 300) return 17;
        if (smallestWidthDp <= 360) return 19;
        return 21;
    }

    static int safeEdgePaddingPx(int baseHorizontalPaddingPx, int systemInsetPx) {
        return Math.max(Math.max(0, baseHorizontalPaddingPx), Math.max(0, systemInsetPx));
    }

    static String coordinateInstruction(int width, int height) {
        // The last valid pixel index is size minus one, floored at 0.
        int maxX = Math.max(0, width - 1);
        int maxY = Math.max(0, height - 1);
        return "屏幕真实尺寸：宽" + width + "、高" + height
            + "；x 必须在 0 到 " + maxX
            + "，y 必须在 0 到 " + maxY + "。";
    }
}
