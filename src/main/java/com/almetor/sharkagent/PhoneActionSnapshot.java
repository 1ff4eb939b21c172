/*
 * Captures the tapped target and its page so that a later action can be checked against what the
 * user approved. The chained constructors fill in defaults: not private-audience verified, empty
 * and incomplete content, stableIdentity equal to identity, and UNKNOWN metadata. Approval state
 * only moves forward: bindApproval needs complete content, and remoteApprovalReceived needs a
 * bound approval. sameTarget then tightens its comparison, using the stable identity after remote
 * approval and exact content once bound. Policy decisions and effect classification handle
 * password targets and preparation steps first, then delegate to PhoneSafetyPolicy,
 * PublicationGuard and RemoteOrderContext.
 */
package com.almetor.sharkagent;

final class PhoneActionSnapshot {
    final String packageName;
    final String title;
    final String target;
    final String identity;
    final boolean password;
    final String stableIdentity;
    final boolean privateAudienceVerified;
    /** Visible page text bound to an approval; never null. */
    final String content;
    final boolean contentComplete;
    final PhoneTargetMetadata targetMetadata;
    private boolean approvalBound;
    private boolean remoteApproval;

    PhoneActionSnapshot(String packageName, String title, String target,
            String identity, boolean password) {
        this(packageName, title, target, identity, password, false);
    }

    PhoneActionSnapshot(String packageName, String title, String target,
            String identity, boolean password, boolean privateAudienceVerified) {
        // Content defaults to empty and incomplete, so bindApproval on a snapshot built this way
        // throws.
        this(packageName, title, target, identity, password, privateAudienceVerified, "", false);
    }

    PhoneActionSnapshot(String packageName, String title, String target,
            String identity, boolean password, boolean privateAudienceVerified,
            String content, boolean contentComplete) {
        // Without a separate stable identity, the ordinary identity serves both comparisons.
        this(packageName, title, target, identity, password, privateAudienceVerified,
                content, contentComplete, identity);
    }

    PhoneActionSnapshot(String packageName, String title, String target,
            String identity, boolean password, boolean privateAudienceVerified,
            String content, boolean contentComplete, String stableIdentity) {
        this(packageName, title, target, identity, password, privateAudienceVerified,
                content, contentComplete, stableIdentity, PhoneTargetMetadata.UNKNOWN);
    }

    PhoneActionSnapshot(String packageName, String title, String target,
            String identity, boolean password, boolean privateAudienceVerified,
            String content, boolean contentComplete, String stableIdentity,
            PhoneTargetMetadata targetMetadata) {
        this.packageName = packageName;
        this.title = title;
        this.target = target;
        this.identity = identity;
        // Password is set if either the flag or the metadata says so. A null metadata is checked
        // before its field is read and is then replaced by UNKNOWN.
        this.password = password || targetMetadata != null && targetMetadata.password;
        this.stableIdentity = stableIdentity;
        this.privateAudienceVerified = privateAudienceVerified;
        this.content = content == null ? "" : content;
        this.contentComplete = contentComplete;
        this.targetMetadata = targetMetadata == null ? PhoneTargetMetadata.UNKNOWN : targetMetadata;
    }

    void bindApproval() {
        // Binding requires complete content because, once bound, sameTarget compares content
        // exactly.
        if (!contentComplete) throw new IllegalStateException("ACTION_CONFIRMATION_UNAVAILABLE");
        approvalBound = true;
    }

    /** Marks a bound approval as confirmed remotely. */
    void remoteApprovalReceived() {
        if (!approvalBound || !contentComplete) throw new IllegalStateException("ACTION_CONFIRMATION_UNAVAILABLE");
        remoteApproval = true;
    }

    /** True once a bound approval has been confirmed remotely. */
    boolean returnAfterRemoteApproval() {
        return remoteApproval && approvalBound;
    }

    boolean isEditorFocus(String action) {
        return "tap".equals(action) && !password && targetMetadata.isEditor();
    }

    boolean isPreparationAction(String action) {
        // Evaluated as editor focus, or, for non-password targets only, an X composer entry or a
        // calculator backspace according to the metadata.
        return isEditorFocus(action)
                || !password && (targetMetadata.isXComposerEntry(packageName, target, action)
                || targetMetadata.isCalculatorBackspace(packageName, target, action));
    }

    boolean publicationBlocked(String task, String action, String finalGoal) {
        return PublicationGuard.blocks(
                task, action, target, finalGoal, privateAudienceVerified, isPreparationAction(action));
    }

    /** Classifies the outside effect of a tap or long press on this target. */
    String externalEffect(String action) {
        // Anything other than tap or long_press, and any preparation action, has no external
        // effect; a swipe, for example, returns "none".
        if (!"tap".equals(action) && !"long_press".equals(action) || isPreparationAction(action)) {
            return "none";
        }
        // Order submission is checked first, so a food-app target that also looks like a
        // publication is classified as an order.
        if (RemoteOrderContext.isFoodPackage(packageName)
                && RemoteOrderContext.isOrderSubmission(target)) return "order_submission";
        if (PublicationGuard.isSubmissionTarget(target, "")) return "publication";
        return "none";
    }

    PhoneSafetyPolicy.Decision decision(String task, String action, String finalGoal) {
        // On password targets only home, back and open_app reach the policy; every other action
        // returns SECURITY.
        if (password && !"home".equals(action) && !"back".equals(action)
                && !"open_app".equals(action)) return PhoneSafetyPolicy.Decision.SECURITY;
        return PhoneSafetyPolicy.decide(task, action, packageName, title, target, finalGoal,
                isPreparationAction(action));
    }

    /**
     * Applies the same password gate as decision, then the remote variant of the policy.
     */
    PhoneSafetyPolicy.Decision remoteDecision(String task, String action, String finalGoal) {
        if (password && !"home".equals(action) && !"back".equals(action)
                && !"open_app".equals(action)) return PhoneSafetyPolicy.Decision.SECURITY;
        return PhoneSafetyPolicy.decideRemote(
                task, action, packageName, title, target, finalGoal, isPreparationAction(action));
    }

    boolean sameTarget(PhoneActionSnapshot other) {
        // After a remote approval the stable identity is compared instead of the per-capture
        // identity; every other field must match exactly.
        if (other == null || !(remoteApproval
                ? stableIdentity.equals(other.stableIdentity) : identity.equals(other.identity))
                || !packageName.equals(other.packageName)
                || !title.equals(other.title)
                || !target.equals(other.target)
                || password != other.password
                || !targetMetadata.sameAs(other.targetMetadata)
                || privateAudienceVerified != other.privateAudienceVerified) return false;
        // Before binding, content is ignored. Once bound, the new snapshot must have complete
        // content equal to this one.
        return !approvalBound || other.contentComplete && content.equals(other.content);
    }
}
