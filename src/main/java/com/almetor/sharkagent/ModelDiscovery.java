/*
 * Fetches a provider's model catalog over HTTP and turns it into Option entries for selection.
 * load walks up to 100 pages under one 30-second deadline. It follows either a nextPageToken or a
 * has_more/last_id cursor and merges each page's parsed options by ID. parse reads rows under
 * "data" or "models", derives each row's protocol and optional image and tool flags, and marks
 * unusable rows by giving them no protocol. Caps on rows, options, pages and body bytes end an
 * oversized catalog with an IOException.
 */
package com.almetor.sharkagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModelDiscovery {
    static final class Option {
        /**
         * images and tools stay null when the row says nothing; api is null when the model has no
         * usable protocol.
         */
        final String id, name; final ModelApiProfile.Api api; final Boolean images, tools;
        Option(String id, String name, ModelApiProfile.Api api, Boolean images, Boolean tools) {
            this.id = id; this.name = name; this.api = api; this.images = images; this.tools = tools;
        }
        String label() { return this.name.equals(this.id) ? id : name + " · " + id; }
        String capabilities() {
            return api == null ? "协议尚未适配" :
                    (images == null ? "视觉待验证" : images ? "目录标注支持图片" : "目录标注仅文本") + " · " +
                    (tools == null ? "工具待验证" : tools ? "目录标注支持工具" : "目录标注无工具调用");
        }
    }

    static List<Option> parse(ModelProvider provider, JSONObject data) throws Exception {
        JSONArray rows = data.optJSONArray("data");
        if (rows == null) rows = data.optJSONArray("models");
        if (rows == null) throw new IOException("MODEL_CATALOG_INVALID");
        if (rows.length() > 5_000) throw new IOException("MODEL_CATALOG_LIMIT");
        // Keyed by ID in insertion order, so a later duplicate row replaces the earlier option but
        // keeps its first position.
        LinkedHashMap<String, Option> options = new LinkedHashMap<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            // Falls back to "name" when "id" is absent and strips a leading "models/", so
            // "models/abc" becomes "abc".
            String id = row.optString("id", row.optString("name")).replaceFirst("^models/", "");
            if (id.isEmpty() || id.length() > 200 || id.matches(".*[\\r\\n\\x00].*")) {
                throw new IOException("MODEL_CATALOG_INVALID");
            }
            // A row whose type is neither chat nor model, or that lists generation methods without
            // generateContent, is still listed but gets a null protocol.
            boolean unsupported = row.has("type") && !"chat".equals(row.optString("type")) &&
                    !"model".equals(row.optString("type"));
            JSONArray methods = row.optJSONArray("supportedGenerationMethods");
            if (methods != null) {
                boolean generate = false;
                for (int item = 0; item < methods.length(); item++) {
                    if ("generateContent".equals(methods.optString(item))) generate = true;
                }
                if (!generate) unsupported = true;
            }
            ModelApiProfile.Api api = ModelApiProfile.defaultApi(provider);
            // For these providers the protocol comes from the keys of the row's api object,
            // checked in the order chat-completions, responses, messages, generate-content; a row
            // with none of them gets null.
            if (ModelApiProfile.openCode(provider)) {
                JSONObject apis = row.optJSONObject("api");
                if (apis == null) api = null;
                else if (apis.has("chat-completions")) api = ModelApiProfile.Api.CHAT;
                else if (apis.has("responses")) api = ModelApiProfile.Api.RESPONSES;
                else if (apis.has("messages")) api = ModelApiProfile.Api.MESSAGES;
                else if (apis.has("generate-content")) api = ModelApiProfile.Api.GOOGLE;
                else api = null;
            }
            if (unsupported) api = null;
            Boolean images = null; Boolean tools = null;
            JSONObject modalities = row.optJSONObject("modalities");
            JSONObject capabilities = row.optJSONObject("capabilities");
            // images becomes false once an input modality list exists and true if any entry starts
            // with "image"; tools is set only when tools.supported is an actual boolean.
            if (modalities != null && modalities.optJSONArray("input") != null) {
                images = false;
                JSONArray input = modalities.getJSONArray("input");
                for (int item = 0; item < input.length(); item++) {
                    if (input.getString(item).startsWith("image")) images = true;
                }
            }
            if (capabilities != null && capabilities.optJSONObject("tools") != null &&
                    capabilities.getJSONObject("tools").opt("supported") instanceof Boolean) {
                tools = capabilities.getJSONObject("tools").getBoolean("supported");
            }
            // Name prefers displayName, then display_name, then name, then the ID; a name over 200
            // characters falls back to the ID.
            String name = row.optString("displayName", row.optString("display_name",
                    row.optString("name", id)));
            if (name.length() > 200) name = id;
            options.put(id, new Option(id, name, api, images, tools));
        }
        return new ArrayList<>(options.values());
    }

    static List<Option> load(
            ModelConfiguration config, String key, NativeModelTransport.Opener opener) throws Exception {
        final String endpoint = ModelApiProfile.modelsEndpoint(config);
        if (endpoint == null) throw new IOException("MODEL_CATALOG_UNAVAILABLE");
        // Only these catalogs may be fetched without a key; any other provider fails first with
        // API_KEY_REQUIRED.
        boolean publicCatalog = ModelApiProfile.openCode(config.provider) ||
                config.provider == ModelProvider.OPENROUTER;
        if ((key == null || key.isEmpty()) && !publicCatalog) {
            throw new IOException("API_KEY_REQUIRED");
        }
        LinkedHashMap<String, Option> combined = new LinkedHashMap<>();
        Set<String> cursors = new HashSet<>();
        String next = endpoint;
        // One deadline covers all pages; loadPage checks it before connecting and after each read.
        long deadline = System.nanoTime() + 30_000_000_000L;
        for (int page = 0; page < 100; page++) {
            JSONObject data = loadPage(config, key, opener, next, deadline);
            for (Option option : parse(config.provider, data)) combined.put(option.id, option);
            // Checked after merging, so IDs repeated across pages do not count twice toward the
            // 5,000 cap.
            if (combined.size() > 5_000) throw new IOException("MODEL_CATALOG_LIMIT");
            String cursor = data.optString("nextPageToken", "");
            String parameter = "pageToken";
            // has_more overrides nextPageToken and switches to the after_id parameter; a has_more
            // page without last_id cannot be continued.
            if (data.optBoolean("has_more", false)) {
                cursor = data.optString("last_id", "");
                parameter = "after_id";
                if (cursor.isEmpty()) throw new IOException("MODEL_CATALOG_PAGINATION_UNSUPPORTED");
            }
            // A non-empty next link is not followed and ends the load with an error.
            if (data.opt("next") instanceof String && !data.optString("next").isEmpty()) {
                throw new IOException("MODEL_CATALOG_PAGINATION_UNSUPPORTED");
            }
            if (cursor.isEmpty()) return new ArrayList<>(combined.values());
            // A cursor seen before would loop, so a repeated token fails; e.g. pages returning A,
            // B, A stop at the third.
            if (!cursors.add(cursor)) throw new IOException("MODEL_CATALOG_INVALID");
            next = endpoint + "?" + parameter + "=" +
                    URLEncoder.encode(cursor, "UTF-8");
        }
        throw new IOException("MODEL_CATALOG_LIMIT");
    }

    private static JSONObject loadPage(
            ModelConfiguration config,
            String key,
            NativeModelTransport.Opener opener,
            String endpoint,
            long deadline) throws Exception {
        if (System.nanoTime() >= deadline) throw new IOException("MODEL_TIMEOUT");
        HttpURLConnection connection = opener.open(new URL(endpoint));
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so e.g. a 302 fails below as MODEL_HTTP_302.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // With a key, ModelApiProfile supplies every request header and gets a fresh random
            // UUID for each page; without a key, only a User-Agent is set, and only for openCode
            // providers.
            if (key != null && !key.isEmpty()) {
                for (Map.Entry<String, String> header :
                        ModelApiProfile.headers(config, key, UUID.randomUUID().toString()).entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            } else if (ModelApiProfile.openCode(config.provider)) {
                connection.setRequestProperty("User-Agent", "shark/0.2.4");
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("MODEL_HTTP_" + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[8 * 1024];
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (System.nanoTime() >= deadline) throw new IOException("MODEL_TIMEOUT");
                    // Caps the body at 4 MiB: a read that would take it past 4,194,304 bytes fails
                    // before it is written.
                    if (body.size() + read > 4 * 1024 * 1024) {
                        throw new IOException("MODEL_CATALOG_LIMIT");
                    }
                    body.write(chunk, 0, read);
                }
            }
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
