package com.almetor.sharkagent;

import org.json.JSONObject;

/** Cancelable outbound model transport. */
interface ModelTransport extends AutoCloseable {
    String request(JSONObject body) throws Exception;
    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch for closing.
     */
    @Override void close();
    /** Effective socket/read timeout; 45s by default. */
    default int effectiveTimeoutMillis() { return 45000; }
    /** Request with a per-request deadline; the default implementation ignores the deadline. */
    default String request(JSONObject body, int timeoutMillis) throws Exception { return request(body); }
}
