/*
 * Lists the supported model services. Each has a storage ID, a cliProvider name, a display label,
 * a default model and preset model choices. fromStoredValue maps a saved ID back to a constant,
 * and toString returns the display label.
 */
package com.almetor.sharkagent;

import java.util.Arrays;

enum ModelProvider {
    DEEPSEEK("deepseek", "deepseek", "国内 · DeepSeek", "deepseek-flash", "deepseek-flash"),
    ALIBABA("alibaba", "alibaba", "国内 · 通义千问 Qwen", ""),
    ZAI("zai", "zai", "国内 · 智谱 GLM", ""),
    KIMI_CHINA("kimi-coding-cn", "kimi-coding-cn", "国内 · Kimi / Moonshot", "kimi-k2.6", "kimi-k2.6", "kimi-k2.5", "kimi-k2-thinking"),
    MINIMAX_CHINA("minimax-cn", "minimax-cn", "国内 · MiniMax", "MiniMax-M3", "MiniMax-M3", "MiniMax-M2.7", "MiniMax-M2.5"),
    OPENAI("openai-api", "openai-api", "海外 · OpenAI", ""),
    ANTHROPIC("anthropic", "anthropic", "海外 · Anthropic Claude", ""),
    GEMINI("gemini", "gemini", "海外 · Google Gemini", ""),
    XAI("xai", "xai", "海外 · xAI Grok", "grok-4.6", "grok-4.6", "grok-4.5", "grok-4.3"),
    OPENROUTER("openrouter", "openrouter", "聚合 · OpenRouter", ""),
    OPENCODE_GO("opencode-go", "opencode-go", "订阅 · OpenCode Go", ""),
    OPENCODE_ZEN("opencode-zen", "opencode-zen", "OpenCode Zen", ""),
    MOONSHOT("moonshot-cn", "moonshot", "Kimi / Moonshot API", ""),
    VOLCENGINE("volcengine", "volcengine", "豆包 / 火山方舟", ""),
    SILICONFLOW("siliconflow", "siliconflow", "硅基流动", ""),
    /**
     * Shares the openai-api cliProvider value with OPENAI but has its own storage ID, and it is
     * the only provider that requires a base URL.
     */
    CUSTOM_OPENAI("custom-openai", "openai-api", "自定义 · OpenAI 兼容", "");

    static final String CUSTOM_MODEL_LABEL = "自定义模型 ID…";
    private final String storageId, cliProvider, displayName, defaultModel;
    private final String[] models;
    ModelProvider(String storageId, String cliProvider, String displayName, String defaultModel, String... models) {
        this.storageId = storageId; this.cliProvider = cliProvider; this.displayName = displayName;
        // Copies the presets into an array one slot longer and puts the custom-ID label last, so
        // DEEPSEEK's models() is deepseek-flash and then that label; a provider with no presets
        // gets only the label.
        this.defaultModel = defaultModel; this.models = Arrays.copyOf(models, models.length + 1);
        this.models[this.models.length - 1] = CUSTOM_MODEL_LABEL;
    }
    String storageId() { return storageId; }
    String cliProvider() { return cliProvider; }
    String displayName() { return displayName; }
    String defaultModel() { return defaultModel; }
    /**
     * Returns a copy, so callers cannot change the array stored in the constant.
     */
    String[] models() { return models.clone(); }
    boolean requiresBaseUrl() { return this == CUSTOM_OPENAI; }
    static ModelProvider fromStoredValue(String value) {
        // Matches storage IDs ignoring case and surrounding spaces, e.g. " Moonshot-CN " gives
        // MOONSHOT; null or an unknown value falls back to DEEPSEEK.
        if (value != null) for (ModelProvider provider : values()) {
            if (provider.storageId.equalsIgnoreCase(value.trim())) return provider;
        }
        return DEEPSEEK;
    }
    @Override public String toString() { return displayName; }
}
