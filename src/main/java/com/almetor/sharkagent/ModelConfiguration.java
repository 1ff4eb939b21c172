/*
 * Holds one validated model choice: provider, protocol, model ID and optional base URL. The
 * constructor rejects bad input with IllegalArgumentException, so any instance that gets built
 * already meets the rules. Text fields are trimmed and must be single-line and bounded, at 200
 * characters for the model and 500 for the base URL. A base URL is checked as an HTTP(S) URI only
 * for a provider that requires one.
 */
package com.almetor.sharkagent;

import java.net.URI;
import java.net.URISyntaxException;

final class ModelConfiguration {
    final ModelProvider provider;
    final ModelApiProfile.Api api;
    final String model;
    final String baseUrl;

    ModelConfiguration(ModelProvider provider, String model, String baseUrl) {
        // Uses the provider's default protocol from ModelApiProfile.
        this(provider, model, baseUrl, ModelApiProfile.defaultApi(provider));
    }

    ModelConfiguration(ModelProvider provider, String model, String baseUrl, ModelApiProfile.Api api) {
        if (provider == null) throw new IllegalArgumentException("请选择模型服务商。");
        this.provider = provider;
        if (api == null) throw new IllegalArgumentException("请选择模型协议。");
        this.api = api;
        this.model = cleanSingleLine(model, 200, "请输入模型 ID。");
        this.baseUrl = cleanOptionalSingleLine(baseUrl, 500);
        // Other providers keep whatever base URL text was given, including an empty one.
        if (provider.requiresBaseUrl()) validateBaseUrl(this.baseUrl);
    }

    private static String cleanSingleLine(String value, int maxLength, String emptyMessage) {
        String clean = cleanOptionalSingleLine(value, maxLength);
        if (clean.isEmpty()) throw new IllegalArgumentException(emptyMessage);
        return clean;
    }

    private static String cleanOptionalSingleLine(String value, int maxLength) {
        String clean = value == null ? "" : value.trim();
        if (clean.indexOf('\n') >= 0 || clean.indexOf('\r') >= 0 || clean.length() > maxLength) {
            throw new IllegalArgumentException("模型配置格式不正确。");
        }
        return clean;
    }

    private static void validateBaseUrl(String value) {
        if (value.isEmpty()) throw new IllegalArgumentException("自定义服务需要填写 Base URL。");
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // Rejects non-HTTP(S) schemes, URIs without a host (e.g. "https:foo" or a relative
            // path) and any URI with user info such as "user:pass@host".
            if (scheme == null ||
                    (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) ||
                    uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IllegalArgumentException("Base URL 必须是有效的 HTTP(S) 地址。");
            }
        } catch (URISyntaxException ignored) {
            throw new IllegalArgumentException("Base URL 必须是有效的 HTTP(S) 地址。");
        }
    }

    static ModelConfiguration defaultConfiguration() {
        return new ModelConfiguration(
                ModelProvider.DEEPSEEK, ModelProvider.DEEPSEEK.defaultModel(), "");
    }
}
