/*
 * Small rules for the model settings screen. They keep the current model when the provider does
 * not change, check a typed API key, and compare a confirmation token with its marker.
 */
package com.almetor.sharkagent;

final class ModelSettingsRules {
    private ModelSettingsRules() {}

    static String modelAfterProviderSelection(ModelProvider previousProvider, ModelProvider selected,
                                              String currentModel) {
        // Providers are compared by reference, so switching to another provider always yields that
        // provider's default model.
        return previousProvider == selected ? currentModel : selected.defaultModel();
    }

    /** Blank keeps the same-provider key; any new credential must look plausibly non-trivial. */
    static String keyEntry(CharSequence entered) {
        // A null entry counts as blank, and surrounding whitespace is dropped before the checks.
        // For example, "abc" fails as too short, while an empty string passes.
        String key = entered == null ? "" : entered.toString().trim();
        if ((!key.isEmpty() && key.length() < 8) || key.length() > 4096
                || key.indexOf('\n') >= 0 || key.indexOf('\r') >= 0 || key.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("请输入有效的模型 API Key，或留空保留同一服务商的已有 Key。");
        }
        return key;
    }

    static boolean confirmed(String token, String marker) {
        // The token is trimmed but the marker is not, and the marker must be non-null.
        return token != null && marker.equals(token.trim());
    }
}
