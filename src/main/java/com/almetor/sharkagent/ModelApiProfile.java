/*
 * Maps each model provider to its HTTPS base address, wire protocol, request endpoint,
 * authentication headers and optional model-catalog address, plus the labels, groups and hints
 * used when choosing a provider. endpoint and modelsEndpoint both start from base, which validates
 * the address and strips trailing slashes before routes are appended. A stored protocol is read by
 * parseApi, falls back to defaultApi, and is checked by endpoint against what the provider
 * permits. All members are static and keep no state.
 */
package com.almetor.sharkagent;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Provider/API routing for model requests. */
final class ModelApiProfile {
    /**
     * Wire protocols: chat-completions style, messages style, responses style and the
     * generateContent style built around the model name.
     */
    enum Api { CHAT, MESSAGES, RESPONSES, GOOGLE }

    /**
     * Returns a fresh array on every call, in listing order.
     */
    static ModelProvider[] providers() {
        return new ModelProvider[] {
            ModelProvider.DEEPSEEK,
            ModelProvider.MOONSHOT,
            ModelProvider.ZAI,
            ModelProvider.ALIBABA,
            ModelProvider.VOLCENGINE,
            ModelProvider.ANTHROPIC,
            ModelProvider.OPENAI,
            ModelProvider.GEMINI,
            ModelProvider.SILICONFLOW,
            ModelProvider.OPENROUTER,
            ModelProvider.OPENCODE_GO,
            ModelProvider.OPENCODE_ZEN,
            ModelProvider.CUSTOM_OPENAI
        };
    }

    static boolean openCode(ModelProvider provider) {
        return provider == ModelProvider.OPENCODE_GO || provider == ModelProvider.OPENCODE_ZEN;
    }

    /**
     * A null provider gets CHAT; only three providers default to another protocol.
     */
    static Api defaultApi(ModelProvider provider) {
        if (provider == null) {
            return Api.CHAT;
        }
        switch (provider) {
        case OPENAI:
            return Api.RESPONSES;
        case ANTHROPIC:
            return Api.MESSAGES;
        case GEMINI:
            return Api.GOOGLE;
        default:
            return Api.CHAT;
        }
    }

    /**
     * A missing or empty value falls back to the provider default, but a non-empty value that is
     * not an exact, case-sensitive enum name throws rather than being guessed.
     */
    static Api parseApi(String stored, ModelProvider provider) {
        if (stored == null || stored.isEmpty()) {
            return defaultApi(provider);
        }
        try {
            return Api.valueOf(stored);
        } catch (Exception ignored) {
            throw new IllegalArgumentException("模型协议配置无效，请重新选择模型。");
        }
    }

    /**
     * Only the custom provider takes its base from configuration; a null baseUrl makes the URI
     * constructor throw, which lands in the same error as a malformed address.
     */
    static String base(ModelConfiguration configuration) {
        String value;
        switch (configuration.provider) {
        case OPENAI:
            value = "https://api.openai.com/v1";
            break;
        case ANTHROPIC:
            value = "https://api.anthropic.com/v1";
            break;
        case GEMINI:
            value = "https://generativelanguage.googleapis.com/v1beta";
            break;
        case DEEPSEEK:
            value = "https://api.deepseek.com/v1";
            break;
        case MOONSHOT:
            value = "https://api.moonshot.cn/v1";
            break;
        case ZAI:
            value = "https://open.bigmodel.cn/api/paas/v4";
            break;
        case ALIBABA:
            value = "https://dashscope.aliyuncs.com/compatible-mode/v1";
            break;
        case VOLCENGINE:
            value = "https://ark.cn-beijing.volces.com/api/v3";
            break;
        case SILICONFLOW:
            value = "https://api.siliconflow.cn/v1";
            break;
        case OPENROUTER:
            value = "https://openrouter.ai/api/v1";
            break;
        case OPENCODE_GO:
            value = "https://opencode.ai/inference/go";
            break;
        case OPENCODE_ZEN:
            value = "https://opencode.ai/inference";
            break;
        case CUSTOM_OPENAI:
            value = configuration.baseUrl;
            break;
        default:
            // Unknown providers fail closed instead of falling back to another service.
            throw new IllegalArgumentException("MODEL_PROVIDER_UNSUPPORTED");
        }
        try {
            // Credentials never belong in model addresses; they are transmitted in headers.
            URI uri = new URI(value);
            // The check also runs on the fixed addresses, so one rule covers both sources.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception error) {
            throw new IllegalArgumentException("模型地址必须是无账号、查询参数或片段的 HTTPS 地址。");
        }
        // Slashes are stripped before the suffix checks, so a custom base ending in
        // /v1/chat/completions/ is reduced to end in /v1.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (configuration.provider == ModelProvider.CUSTOM_OPENAI) {
            // Accept stored complete endpoints, but normalize them so GET /models never becomes
            // /chat/completions/models.
            if (value.endsWith("/chat/completions")) {
                value = value.substring(0, value.length() - "/chat/completions".length());
            } else if (value.endsWith("/responses")) {
                value = value.substring(0, value.length() - "/responses".length());
            }
        }
        return value;
    }

    static String endpoint(ModelConfiguration configuration) {
        String base = base(configuration);
        // Only the OpenCode, custom and OpenAI providers may store a non-default protocol; custom
        // and OpenAI are limited to CHAT and RESPONSES below, so only OpenCode accepts all four.
        boolean selectable = openCode(configuration.provider)
                || configuration.provider == ModelProvider.CUSTOM_OPENAI
                || configuration.provider == ModelProvider.OPENAI;
        // Providers without a selectable protocol must use their default one.
        if (!selectable && configuration.api != defaultApi(configuration.provider)) {
            throw new IllegalArgumentException("MODEL_PROTOCOL_UNSUPPORTED");
        }
        if ((configuration.provider == ModelProvider.CUSTOM_OPENAI
                || configuration.provider == ModelProvider.OPENAI)
                && configuration.api != Api.CHAT && configuration.api != Api.RESPONSES) {
            throw new IllegalArgumentException("MODEL_PROTOCOL_UNSUPPORTED");
        }
        String encodedModel;
        try {
            // A leading models/ prefix is dropped and the rest URL-encoded; URLEncoder writes
            // spaces as +, turned into %20 for the path, so models/my model becomes my%20model and
            // an inner slash becomes %2F.
            encodedModel = URLEncoder.encode(configuration.model.replaceFirst("^models/", ""), "UTF-8")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalArgumentException("MODEL_PROTOCOL_INVALID");
        }
        // OpenCode bases carry a separate route prefix per protocol family, so the protocol also
        // chooses the path.
        if (openCode(configuration.provider)) {
            String route = switch (configuration.api) {
            case CHAT -> "/openai/v1/chat/completions";
            case MESSAGES -> "/anthropic/v1/messages";
            case RESPONSES -> "/openai/v1/responses";
            case GOOGLE -> "/google/v1beta/models/" + encodedModel + ":generateContent";
            };
            return base + route;
        }
        String fallbackRoute = switch (configuration.api) {
        case CHAT -> "/chat/completions";
        case MESSAGES -> "/messages";
        case RESPONSES -> "/responses";
        case GOOGLE -> "/models/" + encodedModel + ":generateContent";
        };
        // Do not repeat the route when the base already ends with it.
        return base.endsWith(fallbackRoute) ? base : base + fallbackRoute;
    }

    /**
     * Anthropic and Gemini get their own key headers, Anthropic also a version header, and every
     * other provider a Bearer Authorization header; the LinkedHashMap keeps insertion order.
     * OpenCode providers also get a fixed User-Agent and the caller's session value.
     */
    static Map<String, String> headers(ModelConfiguration configuration, String apiKey, String openCodeSession) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (configuration.provider == ModelProvider.ANTHROPIC) {
            headers.put("x-api-key", apiKey);
            headers.put("anthropic-version", "2023-06-01");
        } else if (configuration.provider == ModelProvider.GEMINI) {
            headers.put("x-goog-api-key", apiKey);
        } else {
            headers.put("Authorization", "Bearer " + apiKey);
        }
        if (openCode(configuration.provider)) {
            headers.put("User-Agent", "shark/0.2.4");
            headers.put("x-opencode-session", openCodeSession);
        }
        return headers;
    }

    /**
     * Returns null for the three providers whose model ID is typed in by hand, so callers must
     * handle null; OpenCode catalogs sit under /v1/models, other providers get /models on the
     * base.
     */
    static String modelsEndpoint(ModelConfiguration configuration) {
        String base = base(configuration);
        if (openCode(configuration.provider)) {
            return base + "/v1/models";
        }
        // No model catalog is fetched for these providers; the model ID is entered manually.
        if (configuration.provider == ModelProvider.ZAI
                || configuration.provider == ModelProvider.ALIBABA
                || configuration.provider == ModelProvider.VOLCENGINE) {
            return null;
        }
        String root = base;
        if (configuration.provider == ModelProvider.CUSTOM_OPENAI) {
            // A full chat endpoint would turn "/models" into "/chat/completions/models".
            if (root.endsWith("/chat/completions")) {
                root = root.substring(0, root.length() - "/chat/completions".length());
            }
            if (root.endsWith("/responses")) {
                root = root.substring(0, root.length() - "/responses".length());
            }
        }
        return root + "/models";
    }

    /**
     * Any provider without its own case falls back to its displayName().
     */
    static String label(ModelProvider provider) {
        switch (provider) {
        case OPENAI: return "OpenAI / GPT API";
        case ANTHROPIC: return "Claude API";
        case GEMINI: return "Google Gemini";
        case DEEPSEEK: return "DeepSeek";
        case MOONSHOT: return "Kimi / Moonshot";
        case ZAI: return "智谱 GLM";
        case ALIBABA: return "通义千问 / 百炼";
        case VOLCENGINE: return "豆包 / 火山方舟";
        case SILICONFLOW: return "硅基流动";
        case OPENROUTER: return "OpenRouter";
        case OPENCODE_GO: return "OpenCode Go";
        case OPENCODE_ZEN: return "OpenCode Zen";
        case CUSTOM_OPENAI: return "自定义兼容服务";
        default: return provider.displayName();
        }
    }

    /**
     * Heading text that groups providers; unlisted providers share the aggregator heading.
     */
    static String group(ModelProvider provider) {
        switch (provider) {
        case OPENAI: case ANTHROPIC: case GEMINI: return "国际服务";
        case DEEPSEEK: case MOONSHOT: case ZAI: case ALIBABA: case VOLCENGINE: return "国内服务";
        case OPENROUTER: case OPENCODE_GO: case OPENCODE_ZEN: return "聚合与模型通道";
        case CUSTOM_OPENAI: return "自定义";
        default: return "聚合与模型通道";
        }
    }

    /**
     * Per-provider hint on where to find a model ID; providers without their own case share the
     * default hint.
     */
    static String modelHint(ModelProvider provider) {
        switch (provider) {
        case ZAI:
            return "从智谱开放平台复制模型 ID；确认该模型支持工具和图片。";
        case ALIBABA:
            return "从百炼控制台复制当前地域可用的模型 ID；这里使用中国内地接口。";
        case VOLCENGINE:
            return "从火山方舟控制台复制模型 ID 或推理接入点 ID（ep-…）。";
        case OPENCODE_GO:
        case OPENCODE_ZEN:
            return "点“获取目录”读取当前通道模型及协议；不发起推理，也不证明额度可用。";
        default:
            return "可主动获取服务商模型目录，或从对应控制台复制模型 ID；未实测不代表可用。";
        }
    }
}
