/*
 * Tags a diagnostic with the route that served a model call and the operation it was for, and
 * writes those tags into a JSON object.
 */
package com.almetor.sharkagent;

import org.json.JSONException;
import org.json.JSONObject;

final class ModelRouteMetadata {
    enum Operation { CONNECTION_TEST, AGENT_TASK }

    private enum Kind { SAVED_API, PERSONAL_CODEX_USB, PERSONAL_CODEX_LAN }

    private final Kind kind;
    private final ModelProvider provider;

    private ModelRouteMetadata(Kind kind, ModelProvider provider) {
        this.kind = kind;
        this.provider = provider;
    }

    static ModelRouteMetadata personalCodex() {
        return new ModelRouteMetadata(Kind.PERSONAL_CODEX_USB, null);
    }

    static ModelRouteMetadata personalCodexLan() {
        return new ModelRouteMetadata(Kind.PERSONAL_CODEX_LAN, null);
    }

    /**
     * Only the saved-API route requires a provider.
     */
    static ModelRouteMetadata api(ModelProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("MODEL_ROUTE_METADATA_INVALID");
        }
        return new ModelRouteMetadata(Kind.SAVED_API, provider);
    }

    /**
     * Adds route_kind, provider and operation; the two personal routes carry no provider and
     * report "official-codex" instead of a storage ID.
     */
    JSONObject addTo(JSONObject target, Operation operation) throws JSONException {
        return target.put("route_kind", kind.name())
                .put("provider", provider == null ? "official-codex" : provider.storageId())
                .put("operation", operation.name());
    }
}
