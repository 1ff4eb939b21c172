/*
 * Builds accessibility node trees through Robolectric shadows and sets them as the active window
 * root of a connected SharkAccessibilityService. node gives each row the full 1080-pixel width and
 * 100 pixels of height from its top. field turns such a row into an EditText. page hangs children
 * under an empty root at top 0, and show installs that root.
 */
package com.almetor.sharkagent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;

/** Stand-in node trees for the apps Shark drives; the apps themselves are hosts, never rebuilt. */
final class StandInPages {
    private StandInPages() {
    }

    static SharkAccessibilityService connect() {
        SharkAccessibilityService service = Robolectric.setupService(SharkAccessibilityService.class);
        // setupService only creates the service, so onServiceConnected is called by hand before
        // any root is shown.
        service.onServiceConnected();
        return service;
    }

    /** A visible, enabled node; clickable when an action is given. */
    static AccessibilityNodeInfo node(String packageName, String label, int top, Runnable onClick,
                                      AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setText(label);
        node.setClassName(onClick == null ? "android.widget.TextView" : "android.widget.Button");
        node.setBoundsInScreen(new Rect(0, top, 1080, top + 100));
        node.setVisibleToUser(true);
        node.setEnabled(true);
        node.setClickable(onClick != null);
        if (onClick != null) {
            // The listener answers any action, not only clicks, by running the Runnable and
            // reporting success.
            shadowOf(node).setOnPerformActionListener((action, arguments) -> {
                onClick.run();
                return true;
            });
        }
        for (AccessibilityNodeInfo child : children) shadowOf(node).addChild(child);
        return node;
    }

    /** An editable field whose set-text action changes its text, as a real one does. */
    static AccessibilityNodeInfo field(String packageName, String viewId, int top) {
        AccessibilityNodeInfo field = node(packageName, "", top, null);
        field.setClassName("android.widget.EditText");
        field.setViewIdResourceName(viewId);
        field.setEditable(true);
        field.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT);
        shadowOf(field).setOnPerformActionListener((action, arguments) -> {
            // Every action but set-text fails, clicks included.
            if (action != AccessibilityNodeInfo.ACTION_SET_TEXT) return false;
            field.setText(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            return true;
        });
        return field;
    }

    static AccessibilityNodeInfo page(String packageName, AccessibilityNodeInfo... children) {
        return node(packageName, "", 0, null, children);
    }

    static void show(SharkAccessibilityService service, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
    }
}
