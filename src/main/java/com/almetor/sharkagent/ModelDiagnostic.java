/*
 * Describes a failed model call by stage, kind and HTTP status, and turns it into a stable error
 * code and a small JSON summary. Failure wraps one diagnostic in an IOException whose message is
 * that code, so it can be thrown through I/O paths and read back from its field. withRoute returns
 * a copy tagged with route and operation, and toJson merges those tags into its output.
 */
package com.almetor.sharkagent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ModelDiagnostic {
    /** Records high-level state only; prompts, credentials and provider bodies stay absent. */
    interface Sink { void record(ModelDiagnostic diagnostic); }

    enum Stage {VALIDATE, CONNECT, WRITE, HTTP, READ, PARSE, STREAM}

    enum Kind {
        HTTP, NETWORK, TIMEOUT, CANCELLED, INVALID_REQUEST, INVALID_RESPONSE,
        INPUT_LIMIT, RESPONSE_LIMIT, STREAM_INCOMPLETE, STREAM_FAILED,
        PLAN_LIMIT, PLAN_UNAVAILABLE, AUTH_REQUIRED, CONFIG_INVALID,
        RESPONSE_INCOMPLETE, REQUEST_LIMIT
    }

    static final Sink DISCARD = diagnostic -> {};

    private final Stage stage;
    private final Kind kind;
    private final int status;
    private final ModelRouteMetadata route;
    private final ModelRouteMetadata.Operation operation;

    private ModelDiagnostic(Stage stage, Kind kind, int status) {
        this(stage, kind, status, null, null);
    }

    private ModelDiagnostic(
            Stage stage,
            Kind kind,
            int status,
            ModelRouteMetadata route,
            ModelRouteMetadata.Operation operation) {
        this.stage = stage;
        this.kind = kind;
        // Statuses outside 100..599 are stored as 0, so e.g. -1 or 700 appear as http_status 0.
        this.status = status >= 100 && status <= 599 ? status : 0;
        this.route = route;
        this.operation = operation;
    }

    ModelDiagnostic withRoute(
            ModelRouteMetadata route,
            ModelRouteMetadata.Operation operation) {
        if (route == null || operation == null) {
            throw new IllegalArgumentException("MODEL_ROUTE_METADATA_INVALID");
        }
        return new ModelDiagnostic(stage, kind, status, route, operation);
    }

    static Failure failure(Stage stage, Kind kind, int status) {
        return new Failure(new ModelDiagnostic(stage, kind, status));
    }

    static Failure failure(Stage stage, Kind kind) {
        return failure(stage, kind, 0);
    }

    /**
     * A status out of range, e.g. -1, becomes INVALID_RESPONSE rather than MODEL_HTTP_-1.
     */
    static Failure http(int status) {
        return status >= 100 && status <= 599
                ? failure(Stage.HTTP, Kind.HTTP, status)
                : failure(Stage.HTTP, Kind.INVALID_RESPONSE);
    }

    /** Remains stable but never carries a provider-supplied message or body. */
    String code() {
        // Examples: HTTP with 404 gives MODEL_HTTP_404, TIMEOUT gives MODEL_TIMEOUT, and
        // INPUT_LIMIT gives MODEL_INPUT_TOO_LARGE.
        if (kind == Kind.HTTP) return "MODEL_HTTP_" + status;
        if (kind == Kind.CANCELLED) return "CANCELLED";
        if (kind == Kind.INPUT_LIMIT) return "MODEL_INPUT_TOO_LARGE";
        if (kind == Kind.RESPONSE_LIMIT) return "MODEL_RESPONSE_TOO_LARGE";
        return "MODEL_" + kind.name();
    }

    private String category() {
        if (kind == Kind.HTTP) {
            if (status == 401 || status == 403) return "AUTH";
            if (status == 402) return "QUOTA";
            if (status == 429) return "THROTTLED";
            if (status == 408) return "TIMEOUT";
            // Remaining HTTP statuses at 500 and above, e.g. 503, are UPSTREAM, while others such
            // as 400 or 404 are INVALID.
            return status >= 500 ? "UPSTREAM" : "INVALID";
        }
        if (kind == Kind.PLAN_LIMIT || kind == Kind.PLAN_UNAVAILABLE) return "QUOTA";
        if (kind == Kind.REQUEST_LIMIT) return "LIMIT";
        if (kind == Kind.AUTH_REQUIRED) return "AUTH";
        // These three kinds use their own names as the category.
        if (kind == Kind.NETWORK || kind == Kind.TIMEOUT || kind == Kind.CANCELLED) {
            return kind.name();
        }
        return "INVALID";
    }

    JSONObject toJson() {
        // Only transient failures count as retryable: network, timeout, an incomplete stream, and
        // HTTP 408, 429 or any 5xx; a 401 or a cancelled call is not.
        boolean retryable = kind == Kind.NETWORK
                || kind == Kind.TIMEOUT
                || kind == Kind.STREAM_INCOMPLETE
                || (kind == Kind.HTTP && (status == 408 || status == 429 || status >= 500));
        try {
            JSONObject result = new JSONObject()
                    .put("stage", stage.name())
                    .put("category", category())
                    .put("http_status", status)
                    .put("retryable", retryable);
            // Route fields are added only for diagnostics built through withRoute.
            return route == null ? result : route.addTo(result, operation);
        } catch (JSONException unreachable) {
            throw new IllegalStateException("MODEL_DIAGNOSTIC_SERIALIZATION");
        }
    }

    static final class Failure extends IOException {
        final ModelDiagnostic diagnostic;

        private Failure(ModelDiagnostic diagnostic) {
            super(diagnostic.code());
            this.diagnostic = diagnostic;
        }
    }
}
