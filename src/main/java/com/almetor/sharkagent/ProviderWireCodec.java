/*
 * Converts OpenAI chat-completion requests into native request bodies for the RESPONSES, MESSAGES
 * and GOOGLE APIs, and converts their replies back into a chat-completion shaped object; the CHAT
 * API passes through with small adjustments. decode remembers, per tool-call id, the native parts
 * of each reply that made tool calls, and encode puts those exact parts back when the same
 * assistant tool calls come back in the history. Native items such as reasoning output and Google
 * call ids therefore survive a round trip. Restoring only works for calls decoded earlier on the
 * same instance, and clear drops that memory. Failed validation throws IllegalArgumentException
 * with "MODEL_PROTOCOL_INVALID".
 */
package com.almetor.sharkagent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ProviderWireCodec {
    private final ModelConfiguration config;
    /**
     * Keyed by tool-call id; every id from one reply points to the same SavedTurn instance.
     * Entries are removed only by clear, and remember caps the map at 128 ids.
     */
    private final Map<String, SavedTurn> toolContext = new LinkedHashMap<>();
    /**
     * calls maps each id to its "name:canonical-args" fingerprint, and parts holds a copy of the
     * native array of the reply that made the calls.
     */
    private static final class SavedTurn {
        final Map<String, String> calls = new LinkedHashMap<>();
        final JSONArray parts;
        SavedTurn(JSONArray p) { parts = p; }
    }
    ProviderWireCodec(ModelConfiguration c) { config = c; }
    void clear() { toolContext.clear(); }
    /**
     * Deep copy through serialization, so the puts done by encode never touch the caller's
     * request.
     */
    private static JSONObject copy(JSONObject j) throws Exception {
        return new JSONObject(j.toString());
    }
    /**
     * Deep copy of an array, so saved parts and handed-out parts never share nested objects.
     */
    private static JSONArray array(JSONArray j) throws Exception {
        return new JSONArray(j.toString());
    }
    private static void require(boolean v) {
        if (!v) throw new IllegalArgumentException("MODEL_PROTOCOL_INVALID");
    }
    /**
     * Normalizes OpenAI content: null, JSON null or "" give an empty array, and a non-empty string
     * becomes one text part. An array is returned as is, not copied, and any other type is
     * rejected.
     */
    private static JSONArray parts(Object content) throws Exception {
        if (content == null || content == JSONObject.NULL) return new JSONArray();
        if (content instanceof String) {
            String s = (String) content;
            if (s.isEmpty()) return new JSONArray();
            return new JSONArray().put(new JSONObject()
                .put("type", "text").put("text", content));
        }
        require(content instanceof JSONArray);
        return (JSONArray) content;
    }
    /**
     * Joins only the text parts, with no separator, and drops image parts; [text "a", image, text
     * "b"] gives "ab".
     */
    private static String text(Object content) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray p = parts(content);
        for (int i = 0; i < p.length(); i++) {
            JSONObject part = p.getJSONObject(i);
            if ("text".equals(part.optString("type")))
                out.append(part.getString("text"));
        }
        return out.toString();
    }
    // Parses a single JSON object and rejects any trailing content.
    private static JSONObject args(String s) throws Exception {
        JSONTokener t = new JSONTokener(s);
        JSONObject o = new JSONObject(t);
        // nextClean skips whitespace and returns 0 at end of input, so "{} " passes but "{}{}" or
        // "{}x" throws.
        require(t.nextClean() == 0);
        return o;
    }
    /**
     * Maps OpenAI parts to one API's part shape. Text becomes {text} for GOOGLE, input_text for
     * RESPONSES and type text otherwise. Any other part type throws MODEL_CONTENT_UNSUPPORTED.
     */
    private JSONArray mappedParts(Object content, ModelApiProfile.Api api)
        throws Exception {
        JSONArray out = new JSONArray();
        JSONArray input = parts(content);
        for (int i = 0; i < input.length(); i++) {
            JSONObject part = input.getJSONObject(i);
            String type = part.getString("type");
            if ("text".equals(type)) {
                out.put(api == ModelApiProfile.Api.GOOGLE
                    ? new JSONObject().put("text", part.getString("text"))
                    : new JSONObject().put("type", api == ModelApiProfile.Api.RESPONSES
                        ? "input_text" : "text")
                        .put("text", part.getString("text")));
            } else if ("image_url".equals(type)) {
                Object v = part.get("image_url");
                // image_url may be an object with a url field or a bare string.
                String url = v instanceof JSONObject
                    ? ((JSONObject) v).getString("url") : String.valueOf(v);
                // RESPONSES takes the URL as is, so it is not limited to data URLs.
                if (api == ModelApiProfile.Api.RESPONSES) {
                    out.put(new JSONObject().put("type", "input_image")
                        .put("image_url", url));
                } else {
                    // matches checks the whole string, so only base64 data URLs of these four
                    // image types get through.
                    require(url.matches(
                        "data:image/(png|jpeg|gif|webp);base64,[A-Za-z0-9+/=\\r\\n]+"));
                    int m = url.indexOf(";base64,");
                    // Strips the "data:" prefix; "data:image/png;base64,AAAA" gives mime
                    // "image/png", and m + 8 skips ";base64," to leave data "AAAA".
                    String mime = url.substring(5, m);
                    String data = url.substring(m + 8);
                    out.put(api == ModelApiProfile.Api.GOOGLE
                        ? new JSONObject().put("inlineData", new JSONObject()
                            .put("mimeType", mime).put("data", data))
                        : new JSONObject().put("type", "image").put("source",
                            new JSONObject().put("type", "base64")
                                .put("media_type", mime).put("data", data)));
                }
            } else {
                throw new IllegalArgumentException("MODEL_CONTENT_UNSUPPORTED");
            }
        }
        return out;
    }
    // Returns the provider-native parts saved for these tool calls, if they match the remembered turn exactly.
    private JSONArray restore(JSONArray calls) throws Exception {
        if (calls == null || calls.length() == 0) return null;
        // Looks up only the first call's id; an unknown id returns null, and encode then builds
        // the turn from the OpenAI fields instead.
        SavedTurn saved = toolContext.get(calls.getJSONObject(0).getString("id"));
        if (saved == null) return null;
        // Once a saved turn is found, the message must carry exactly that turn's ids, each
        // pointing to the same SavedTurn with the same name and arguments. Changed arguments or a
        // mix of turns throw instead of falling back.
        require(calls.length() == saved.calls.size());
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String id = call.getString("id");
            require(toolContext.get(id) == saved &&
                fingerprint(call).equals(saved.calls.get(id)));
        }
        return array(saved.parts);
    }
    // Key-sorted serialization used to compare tool-call arguments.
    private static String canonical(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> i = o.keys(); i.hasNext();) keys.add(i.next());
            StringJoiner out = new StringJoiner(",", "{", "}");
            // Keys are sorted recursively, so {"b":1,"a":2} and {"a":2,"b":1} both give
            // {"a":2,"b":1}.
            for (String k : keys) out.add(JSONObject.quote(k) + ":" + canonical(o.get(k)));
            return out.toString();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            StringJoiner out = new StringJoiner(",", "[", "]");
            for (int i = 0; i < a.length(); i++) out.add(canonical(a.get(i)));
            return out.toString();
        }
        return v == null || v == JSONObject.NULL ? "null"
            : v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v);
    }
    /**
     * The arguments string must parse as a single JSON object, so whitespace and key order don't
     * change the result; name "read" with '{ "p" : 1 }' gives read:{"p":1}.
     */
    private static String fingerprint(JSONObject call) throws Exception {
        JSONObject fn = call.getJSONObject("function");
        return fn.getString("name") + ":" + canonical(args(fn.getString("arguments")));
    }
    private void remember(JSONArray calls, JSONArray parts) throws Exception {
        // Replies with no tool calls are not stored.
        if (calls.length() == 0) return;
        // The cap counts ids already stored, so a long session throws here until clear is called.
        require(toolContext.size() + calls.length() <= 128);
        SavedTurn saved = new SavedTurn(array(parts));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String id = call.getString("id");
            // A repeated id inside one reply throws. An id stored from an earlier reply is
            // replaced by put and then points to this new turn.
            require(!saved.calls.containsKey(id));
            saved.calls.put(id, fingerprint(call));
            toolContext.put(id, saved);
        }
    }
    /**
     * CHAT copies the request and only sets model and stream, disables thinking for DEEPSEEK, and
     * downgrades a required tool_choice to auto for openCode providers. Other APIs rebuild the
     * body message by message.
     */
    JSONObject encode(JSONObject openaiRequest) throws Exception {
        if (config.api == ModelApiProfile.Api.CHAT) {
            JSONObject o = copy(openaiRequest)
                .put("model", config.model).put("stream", false);
            if (config.provider == ModelProvider.DEEPSEEK)
                o.put("thinking", new JSONObject().put("type", "disabled"));
            if (ModelApiProfile.openCode(config.provider) &&
                "required".equals(o.optString("tool_choice")))
                o.put("tool_choice", "auto");
            return o;
        }
        JSONArray input = openaiRequest.getJSONArray("messages");
        JSONArray nativeMessages = new JSONArray();
        // Every system and developer message, wherever it sits, is joined with newlines into one
        // system text.
        StringBuilder system = new StringBuilder();
        // Maps each call id seen so far to its function name; tool results use it to check their
        // call id and, for GOOGLE, to name the functionResponse.
        Map<String, String> names = new HashMap<>();
        // Holds ids found on restored functionCall parts; only these ids are echoed on a GOOGLE
        // functionResponse.
        Set<String> googleIds = new HashSet<>();
        for (int i = 0; i < input.length(); i++) {
            JSONObject m = input.getJSONObject(i);
            String role = m.getString("role");
            if ("system".equals(role) || "developer".equals(role)) {
                if (system.length() > 0) system.append('\n');
                system.append(text(m.opt("content")));
                continue;
            }
            JSONArray calls = m.optJSONArray("tool_calls");
            // Only assistant messages can restore saved native parts.
            JSONArray restored = "assistant".equals(role)
                ? restore(calls) : null;
            if (config.api == ModelApiProfile.Api.GOOGLE && restored != null)
                for (int j = 0; j < restored.length(); j++) {
                    JSONObject fc = restored.getJSONObject(j)
                        .optJSONObject("functionCall");
                    if (fc != null && fc.has("id")) googleIds.add(fc.getString("id"));
                }
            // Filled before the role branches, so it also covers the calls of the current message.
            if (calls != null) for (int j = 0; j < calls.length(); j++)
                names.put(calls.getJSONObject(j).getString("id"),
                    calls.getJSONObject(j).getJSONObject("function").getString("name"));
            if (config.api == ModelApiProfile.Api.RESPONSES) {
                // RESPONSES tool results become function_call_output items; array content is
                // mapped, other content goes through unchanged, and no names check runs on this
                // path.
                if ("tool".equals(role)) {
                    Object c = m.get("content");
                    nativeMessages.put(new JSONObject().put("type", "function_call_output")
                        .put("call_id", m.getString("tool_call_id"))
                        .put("output", c instanceof JSONArray
                            ? mappedParts(c, config.api) : c));
                } else if (restored != null) {
                    // Restored items, such as reasoning and function_call items, are added flat as
                    // top-level input items.
                    for (int j = 0; j < restored.length(); j++)
                        nativeMessages.put(restored.get(j));
                } else {
                    require("user".equals(role) || "assistant".equals(role));
                    if ("user".equals(role)) {
                        nativeMessages.put(new JSONObject().put("role", role)
                            .put("content", mappedParts(m.opt("content"), config.api)));
                        continue;
                    }
                    String value = text(m.opt("content"));
                    // Empty assistant text makes no message item, so a pure tool-call turn yields
                    // only function_call items.
                    if (!value.isEmpty()) nativeMessages.put(new JSONObject()
                        .put("role", role).put("content", value));
                    if (calls != null) for (int j = 0; j < calls.length(); j++) {
                        JSONObject c = calls.getJSONObject(j);
                        JSONObject fn = c.getJSONObject("function");
                        // Parsed only to validate; the original arguments string is sent
                        // unchanged.
                        args(fn.getString("arguments"));
                        nativeMessages.put(new JSONObject().put("type", "function_call")
                            .put("call_id", c.getString("id"))
                            .put("name", fn.getString("name"))
                            .put("arguments", fn.getString("arguments")));
                    }
                }
                continue;
            }
            JSONArray content;
            boolean google = config.api == ModelApiProfile.Api.GOOGLE;
            if ("tool".equals(role)) {
                String callId = m.getString("tool_call_id");
                // On MESSAGES and GOOGLE a tool result must follow a call whose id appeared
                // earlier in the history.
                require(names.containsKey(callId));
                if (google) {
                    String raw = text(m.opt("content"));
                    JSONObject parsed;
                    // GOOGLE needs an object response, so a result that is not one JSON object is
                    // wrapped; raw "42" becomes {"result":"42"}.
                    try { parsed = args(raw); }
                    catch (Exception e) {
                        parsed = new JSONObject().put("result", raw);
                    }
                    JSONObject response = new JSONObject()
                        .put("name", names.get(callId))
                        .put("response", parsed);
                    if (googleIds.contains(callId)) response.put("id", callId);
                    content = new JSONArray().put(new JSONObject()
                        .put("functionResponse", response));
                } else {
                    content = new JSONArray().put(new JSONObject()
                        .put("type", "tool_result")
                        .put("tool_use_id", callId)
                        .put("content", mappedParts(m.opt("content"), config.api)));
                }
                // Both MESSAGES and GOOGLE carry tool results in a user-role message.
                role = "user";
            } else {
                require("user".equals(role) || "assistant".equals(role));
                // Restored parts are used verbatim; otherwise the content is mapped, and each call
                // is appended as a functionCall part or a tool_use part.
                content = restored != null ? restored
                    : mappedParts(m.opt("content"), config.api);
                if (restored == null && calls != null) for (int j = 0; j < calls.length(); j++) {
                    JSONObject c = calls.getJSONObject(j);
                    JSONObject fn = c.getJSONObject("function");
                    JSONObject arguments = args(fn.getString("arguments"));
                    content.put(google ? new JSONObject().put("functionCall",
                        new JSONObject().put("name", fn.getString("name"))
                            .put("args", arguments)) :
                        new JSONObject().put("type", "tool_use").put("id", c.getString("id"))
                            .put("name", fn.getString("name")).put("input", arguments));
                }
            }
            // GOOGLE names the assistant role "model" and uses the "parts" key instead of
            // "content".
            nativeMessages.put(new JSONObject()
                .put("role", google && "assistant".equals(role) ? "model" : role)
                .put(google ? "parts" : "content", content));
        }
        // max_tokens wins over max_completion_tokens, with 4096 when neither is set; a value
        // outside 1 to 32768 throws.
        int max = openaiRequest.optInt("max_tokens",
            openaiRequest.optInt("max_completion_tokens", 4096));
        require(max > 0 && max <= 32768);
        JSONObject out = new JSONObject().put("model", config.model);
        if (config.api == ModelApiProfile.Api.RESPONSES) {
            // With store false, include asks for reasoning.encrypted_content, so reasoning items
            // come back in the output, which decode saves.
            out.put("input", nativeMessages).put("instructions", system.toString())
                .put("max_output_tokens", max).put("store", false)
                .put("include", new JSONArray().put("reasoning.encrypted_content"))
                .put("stream", false);
        } else if (config.api == ModelApiProfile.Api.MESSAGES) {
            out.put("messages", nativeMessages).put("system", system.toString())
                .put("max_tokens", max).put("stream", false);
        } else {
            // The GOOGLE body carries no model field.
            out.remove("model");
            out.put("contents", nativeMessages)
                .put("systemInstruction", new JSONObject().put("parts",
                    new JSONArray().put(new JSONObject().put("text", system.toString()))))
                .put("generationConfig", new JSONObject().put("maxOutputTokens", max));
        }
        JSONArray tools = openaiRequest.optJSONArray("tools");
        JSONArray nativeTools = new JSONArray();
        // Each tool's function becomes a native declaration; only the schema key differs per API,
        // and RESPONSES also marks it type function with strict false.
        if (tools != null) for (int i = 0; i < tools.length(); i++) {
            JSONObject f = tools.getJSONObject(i).getJSONObject("function");
            JSONObject tool = new JSONObject().put("name", f.getString("name"))
                .put("description", f.optString("description"));
            tool.put(config.api == ModelApiProfile.Api.MESSAGES ? "input_schema"
                : config.api == ModelApiProfile.Api.GOOGLE ? "parametersJsonSchema" : "parameters",
                f.getJSONObject("parameters"));
            if (config.api == ModelApiProfile.Api.RESPONSES)
                tool.put("type", "function").put("strict", false);
            nativeTools.put(tool);
        }
        if (nativeTools.length() > 0) {
            out.put("tools", config.api == ModelApiProfile.Api.GOOGLE
                ? new JSONArray().put(new JSONObject()
                    .put("functionDeclarations", nativeTools)) : nativeTools);
            // A tool is forced only when the request asks for "required" and the provider is not
            // openCode, mapping to any, required or ANY.
            boolean forced = "required".equals(openaiRequest.optString("tool_choice")) &&
                !ModelApiProfile.openCode(config.provider);
            // MESSAGES and RESPONSES both turn off parallel tool calls.
            if (config.api == ModelApiProfile.Api.MESSAGES)
                out.put("tool_choice", new JSONObject().put("type", forced ? "any" : "auto")
                    .put("disable_parallel_tool_use", true));
            else if (config.api == ModelApiProfile.Api.RESPONSES)
                out.put("tool_choice", forced ? "required" : "auto")
                    .put("parallel_tool_calls", false);
            else out.put("toolConfig", new JSONObject().put("functionCallingConfig",
                new JSONObject().put("mode", forced ? "ANY" : "AUTO")));
        }
        return out;
    }
    /**
     * Builds an OpenAI tool call; the id must be 1 to 200 characters and the name non-empty, and
     * arguments are serialized again from the parsed object.
     */
    private JSONObject call(String id, String name, JSONObject input) throws Exception {
        require(id != null && !id.isEmpty() && id.length() <= 200 && name != null
            && !name.isEmpty());
        return new JSONObject().put("id", id).put("type", "function")
            .put("function", new JSONObject().put("name", name)
                .put("arguments", input.toString()));
    }
    /**
     * CHAT replies are returned as is and their tool calls are not remembered. Other APIs collect
     * text and tool calls, and a reply cut off by the token limit throws a RESPONSE_INCOMPLETE
     * diagnostic. Any stop reason not listed is rejected.
     */
    JSONObject decode(JSONObject nativeMessages) throws Exception {
        if (config.api == ModelApiProfile.Api.CHAT) return nativeMessages;
        StringBuilder text = new StringBuilder();
        JSONArray calls = new JSONArray();
        JSONObject usage = new JSONObject();
        String id = "id";
        // Holds the whole native array, meaning MESSAGES content, RESPONSES output items or GOOGLE
        // parts, and this is what remember saves for later restoring.
        JSONArray parts;
        if (config.api == ModelApiProfile.Api.MESSAGES) {
            if ("max_tokens".equals(nativeMessages.optString("stop_reason")))
                throw ModelDiagnostic.failure(ModelDiagnostic.Stage.PARSE,
                    ModelDiagnostic.Kind.RESPONSE_INCOMPLETE, 200);
            require("end_turn".equals(nativeMessages.optString("stop_reason")) ||
                "tool_use".equals(nativeMessages.optString("stop_reason")) ||
                "stop_sequence".equals(nativeMessages.optString("stop_reason")));
            parts = nativeMessages.getJSONArray("content");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                if ("text".equals(p.optString("type"))) text.append(p.getString("text"));
                if ("tool_use".equals(p.optString("type")))
                    calls.put(call(p.getString("id"), p.getString("name"),
                        p.getJSONObject("input")));
            }
            JSONObject u = nativeMessages.optJSONObject("usage");
            if (u != null) usage.put("prompt_tokens", u.optLong("input_tokens"))
                .put("completion_tokens", u.optLong("output_tokens"));
        } else if (config.api == ModelApiProfile.Api.RESPONSES) {
            if ("incomplete".equals(nativeMessages.optString("status")))
                throw ModelDiagnostic.failure(ModelDiagnostic.Stage.PARSE,
                    ModelDiagnostic.Kind.RESPONSE_INCOMPLETE, 200);
            require("completed".equals(nativeMessages.optString("status")));
            parts = nativeMessages.getJSONArray("output");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject item = parts.getJSONObject(i);
                // Only output_text inside message items counts as text; other output items, such
                // as reasoning, stay only in parts.
                if ("message".equals(item.optString("type"))) {
                    JSONArray content = item.getJSONArray("content");
                    for (int j = 0; j < content.length(); j++)
                        if ("output_text".equals(content.getJSONObject(j).optString("type")))
                            text.append(content.getJSONObject(j).getString("text"));
                }
                if ("function_call".equals(item.optString("type")))
                    calls.put(call(item.getString("call_id"), item.getString("name"),
                        args(item.getString("arguments"))));
            }
            JSONObject u = nativeMessages.optJSONObject("usage");
            if (u != null) usage.put("prompt_tokens", u.optLong("input_tokens"))
                .put("completion_tokens", u.optLong("output_tokens"));
        } else {
            // Only the first candidate is read.
            JSONObject c = nativeMessages.getJSONArray("candidates").getJSONObject(0);
            if ("MAX_TOKENS".equals(c.optString("finishReason")))
                throw ModelDiagnostic.failure(ModelDiagnostic.Stage.PARSE,
                    ModelDiagnostic.Kind.RESPONSE_INCOMPLETE, 200);
            require("STOP".equals(c.optString("finishReason")));
            parts = c.getJSONObject("content").getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                // Parts marked as thoughts are left out of the text but stay in the saved parts.
                if (p.has("text") && !p.optBoolean("thought", false))
                    text.append(p.getString("text"));
                if (p.has("functionCall")) {
                    JSONObject fc = p.getJSONObject("functionCall");
                    // A missing id gets a random UUID; since the saved part has no id, encode
                    // leaves the id off the matching functionResponse.
                    calls.put(call(fc.optString("id", UUID.randomUUID().toString()),
                        fc.getString("name"), fc.getJSONObject("args")));
                }
            }
            JSONObject u = nativeMessages.optJSONObject("usageMetadata");
            if (u != null)
                usage.put("prompt_tokens", u.optLong("promptTokenCount"))
                    .put("completion_tokens", u.optLong("candidatesTokenCount"));
        }
        // A reply with neither text nor tool calls throws.
        require(calls.length() > 0 || text.length() > 0);
        // Runs only after every check has passed; it can still throw when the 128-id cap would be
        // exceeded.
        remember(calls, parts);
        // The native "id" field is used as the response id when present, otherwise
        // "shark-response"; finish_reason is tool_calls whenever any call was decoded.
        return new JSONObject().put("id", nativeMessages.optString(id, "shark-response"))
            .put("model", config.model).put("usage", usage).put("choices", new JSONArray()
                .put(new JSONObject().put("index", 0)
                    .put("finish_reason", calls.length() > 0 ? "tool_calls" : "stop")
                    .put("message", new JSONObject().put("role", "assistant")
                        .put("content", text.toString())
                        .put("tool_calls", calls))));
    }
}
