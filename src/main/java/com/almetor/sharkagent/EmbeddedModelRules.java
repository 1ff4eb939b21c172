/*
 * Thin pass-through to ModelApiProfile for providers and endpoints, plus the rule for which API
 * key to keep when settings change.
 */
package com.almetor.sharkagent;

/** Facade over ModelApiProfile for model settings. */
final class EmbeddedModelRules {
    static ModelProvider[] providers() { return ModelApiProfile.providers(); }
    static String endpoint(ModelConfiguration config) {
        return ModelApiProfile.endpoint(config);
    }
    /**
     * A freshly entered key wins. With none, the stored key is reused only if the provider and
     * base stay the same; otherwise an IllegalArgumentException carries a message for the user.
     */
    static String resolveKey(ModelConfiguration old, String oldKey,
            ModelConfiguration next, String enteredKey) {
        // Validates the new configuration before any key is reused.
        endpoint(next);
        String trimmed = ModelSettingsRules.keyEntry(enteredKey);
        if (!trimmed.isEmpty()) return trimmed;
        if (old == null || oldKey == null || oldKey.isEmpty()
                || old.provider != next.provider
                || !ModelApiProfile.base(old).equals(ModelApiProfile.base(next))) {
            throw new IllegalArgumentException(
                    "此服务尚未保存 API Key，请粘贴后保存。切换同一服务的模型无需重填。");
        }
        return oldKey;
    }
}
