/*
 * Logs the accessibility tree under the tag SharkNodeDump when a debug broadcast arrives, reading
 * it through the running SharkAccessibilityService. It first logs one summary line per window and
 * walks the root of any window owned by the first listed package. It then walks the active
 * window's root if that root belongs to one of the two listed packages. walk recurses depth-first
 * and shares a one-element counter array across its calls, so the node cap covers a whole
 * traversal. label keeps long text out of the log by printing only its length.
 */
package com.almetor.sharkagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

public final class NodeDumpReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.almetor.sharkagent.debug.NODE_DUMP";
    /**
     * MAX_NODES stops the walk entirely, while PRINT_NODES only limits the per-node layout lines,
     * so KEY lines still appear for nodes numbered 401 to 4000.
     */
    private static final int MAX_NODES = 4000;
    private static final int PRINT_NODES = 400;
    private static final int MAX_LABEL = 14;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        // A null service means the accessibility service is not running, so nothing can be read.
        SharkAccessibilityService service = SharkAccessibilityService.current();
        if (service == null) {
            Log.i("SharkNodeDump", "ACCESSIBILITY_OFF");
            return;
        }
        for (AccessibilityWindowInfo window : service.getWindows()) {
            AccessibilityNodeInfo windowRoot = window.getRoot();
            Log.i("SharkNodeDump", "WINDOW type=" + window.getType()
                    + " layer=" + window.getLayer() + " active=" + window.isActive()
                    + " pkg=" + (windowRoot == null ? "null" : windowRoot.getPackageName())
                    + " children=" + (windowRoot == null ? -1 : windowRoot.getChildCount()));
            // Windows of the first listed package start at depth 1 with a fresh counter, so each
            // window gets its own 4000-node budget and no END line.
            if (windowRoot != null && "com.tencent.mm".contentEquals(String.valueOf(windowRoot.getPackageName()))) {
                walk(windowRoot, 1, new int[1]);
            }
            // The root and the window info are recycled at the end of every iteration, including
            // windows that were not walked.
            if (windowRoot != null) windowRoot.recycle();
            window.recycle();
        }
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            Log.i("SharkNodeDump", "NO_ROOT");
            return;
        }
        String packageName = String.valueOf(root.getPackageName());
        if (!packageName.equals("com.tencent.mm") && !packageName.equals("com.ss.android.ugc.aweme")) {
            Log.i("SharkNodeDump", "SKIPPED_PACKAGE " + packageName);
            root.recycle();
            return;
        }
        int[] count = new int[1];
        Log.i("SharkNodeDump", "BEGIN " + packageName);
        // The active-window walk starts at depth 0, and its counter feeds the END total. That
        // total can exceed 4000, since every call rejected by the cap still increments it.
        walk(root, 0, count);
        Log.i("SharkNodeDump", "END nodes=" + count[0]);
        root.recycle();
    }

    /**
     * Returns empty for null or empty text. Text of up to 14 characters is returned with newlines
     * turned into spaces. Longer text becomes a placeholder such as <len20> for 20 characters, so
     * it never reaches the log in full.
     */
    private static String label(CharSequence value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        return value.length() <= MAX_LABEL
                ? value.toString().replace('\n', ' ')
                : "<len" + value.length() + ">";
    }

    /**
     * Pre-order traversal: the counter is incremented on entry, so a node's number is its visit
     * order. Recursion stops after 4000 visits or once depth passes 40.
     */
    private static void walk(AccessibilityNodeInfo node, int depth, int[] count) {
        if (++count[0] > MAX_NODES || depth > 40) {
            return;
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        String text = String.valueOf(node.getText());
        String description = String.valueOf(node.getContentDescription());
        // Key nodes are visible nodes whose whole text or description equals one of six fixed
        // labels. A null becomes the string null, which never matches. They are logged whatever
        // the 400-line print limit.
        boolean key = node.isVisibleToUser() && (text.matches("写文字|加载中|限时日常|下一步|发布|发作品")
                || description.matches("写文字|加载中|限时日常|下一步|发布|发作品"));
        if (key) {
            Log.i("SharkNodeDump", "KEY#" + count[0] + " depth=" + depth + " t=" + text
                    + " d=" + description + " click=" + node.isClickable() + " en=" + node.isEnabled()
                    + " [" + bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom + "]");
        }
        if (node.isVisibleToUser() && count[0] <= PRINT_NODES) {
            String className = String.valueOf(node.getClassName());
            // lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole name.
            String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
            StringBuilder line = new StringBuilder();
            // Indents one space per depth level so the log shows the tree shape.
            for (int i = 0; i < depth; i++) {
                line.append(' ');
            }
            line.append(simpleClassName)
                    .append(" [").append(bounds.left).append(',').append(bounds.top)
                    .append(',').append(bounds.right).append(',').append(bounds.bottom).append(']');
            if (node.isClickable()) line.append(" click");
            if (node.isLongClickable()) line.append(" long");
            if (node.isEditable()) line.append(" edit");
            if (!node.isEnabled()) line.append(" disabled");
            String safeText = label(node.getText());
            String safeDescription = label(node.getContentDescription());
            if (!safeText.isEmpty()) line.append(" t=").append(safeText);
            if (!safeDescription.isEmpty()) line.append(" d=").append(safeDescription);
            Log.i("SharkNodeDump", line.toString());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            // A null child is skipped. Each child is recycled in finally, even if its recursive
            // walk throws.
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                continue;
            }
            try {
                walk(child, depth + 1, count);
            } finally {
                child.recycle();
            }
        }
    }
}
