/*
 * Holds a snapshot of one view's class, id and state flags, with predicates that recognize an
 * editor, a stop for the activation ancestor search, and two exact view signatures. Constructors
 * chain from seven to eleven arguments, defaulting the last three layout flags to false and
 * focusable to true. A null class or id becomes empty, so the string comparisons never see null,
 * and sameAs compares all eleven fields.
 */
package com.almetor.sharkagent;

/** Metadata of the view targeted by a phone action. */
final class PhoneTargetMetadata {
    /**
     * With every flag false it is unclickable and not an editor, so it never stops the ancestor
     * search, though the constructor chain still marks it focusable.
     */
    static final PhoneTargetMetadata UNKNOWN =
            new PhoneTargetMetadata("", "", false, false, false, false, false);

    final String className;
    final String viewId;
    final boolean visible;
    final boolean enabled;
    final boolean editable;
    final boolean password;
    final boolean supportsSetText;
    final boolean clickable;
    final boolean xHomeScaffold;
    final boolean noEditableInPage;
    final boolean focusable;

    /**
     * Clickable, xHomeScaffold and noEditableInPage default to false, so objects built here never
     * match the composer entry or the calculator button.
     */
    PhoneTargetMetadata(String className, String viewId, boolean visible,
                        boolean enabled, boolean editable, boolean password,
                        boolean supportsSetText) {
        this(className, viewId, visible, enabled, editable, password,
                supportsSetText, false, false, false);
    }

    // Defaults to focusable.
    PhoneTargetMetadata(String className, String viewId, boolean visible,
                        boolean enabled, boolean editable, boolean password,
                        boolean supportsSetText, boolean clickable,
                        boolean xHomeScaffold, boolean noEditableInPage) {
        this(className, viewId, visible, enabled, editable, password,
                supportsSetText, clickable, xHomeScaffold, noEditableInPage, true);
    }

    PhoneTargetMetadata(String className, String viewId, boolean visible,
                        boolean enabled, boolean editable, boolean password,
                        boolean supportsSetText, boolean clickable,
                        boolean xHomeScaffold, boolean noEditableInPage,
                        boolean focusable) {
        this.className = className == null ? "" : className;
        this.viewId = viewId == null ? "" : viewId;
        this.visible = visible;
        this.enabled = enabled;
        this.editable = editable;
        this.password = password;
        this.supportsSetText = supportsSetText;
        this.clickable = clickable;
        this.xHomeScaffold = xHomeScaffold;
        this.noEditableInPage = noEditableInPage;
        this.focusable = focusable;
    }

    // Clickable views and editors end the search for an activatable ancestor.
    boolean stopsActivationAncestorSearch() {
        return clickable || isEditor();
    }

    // Matches only X's compose button on the home scaffold, with no editable
    // field on the page.
    boolean isXComposerEntry(String packageName, String targetDescription, String action) {
        // Every condition must hold, including the exact description 发帖 and a generic view with no
        // id; an editable or password view never matches.
        return "tap".equals(action) && "com.twitter.android".equals(packageName)
                && "android.view.View".equals(className) && viewId.isEmpty()
                && "发帖".equals(targetDescription) && visible && enabled
                && clickable && !editable && !password && !supportsSetText
                && xHomeScaffold && noEditableInPage;
    }

    // Matches the stock calculator's delete button exactly.
    boolean isCalculatorBackspace(String packageName, String targetDescription,
                                  String action) {
        // The view id, class and description must all match exactly, so a button with any other
        // description does not match.
        return "tap".equals(action) && "com.android.calculator2".equals(packageName)
                && "com.android.calculator2:id/del".equals(viewId)
                && "android.widget.Button".equals(className)
                && "DEL 删除".equals(targetDescription)
                && visible && enabled && clickable && !editable && !password
                && !supportsSetText;
    }

    /**
     * Password fields, and disabled or unfocusable fields, are never editors, even when they
     * support set-text.
     */
    boolean isEditor() {
        return "android.widget.EditText".equals(className) && visible
                && enabled && editable && focusable && !password
                && supportsSetText;
    }

    /**
     * A null other gives false; the strings can be compared with equals directly because the
     * constructor never stores null.
     */
    boolean sameAs(PhoneTargetMetadata other) {
        return other != null && className.equals(other.className)
                && viewId.equals(other.viewId) && visible == other.visible
                && enabled == other.enabled && editable == other.editable
                && password == other.password
                && supportsSetText == other.supportsSetText
                && focusable == other.focusable
                && clickable == other.clickable
                && xHomeScaffold == other.xHomeScaffold
                && noEditableInPage == other.noEditableInPage;
    }
}
