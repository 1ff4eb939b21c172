package com.almetor.sharkagent;

import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Model transport to a computer paired over the local network: the route's requests go to its
 * /model endpoint over the pinned TLS connection, with the pairing's credential, one session id
 * and numbered rounds, as over USB.
 */
final class LanCodexTransport extends NativeModelTransport {
    private final LanCodexSession lan;
    private final String session = UUID.randomUUID().toString();
    private int round;

    LanCodexTransport(LanCodexSession lan, ModelDiagnostic.Sink diagnostics) {
        super(ModelConfiguration.defaultConfiguration(), lan.credential(SystemClock.elapsedRealtime()),
                lan.endpoint::open, diagnostics);
        this.lan = lan;
    }

    @Override protected String endpoint() { return lan.endpoint.url("/model"); }
    @Override protected int readTimeoutMillis() { return 120000; }

    @Override protected synchronized JSONObject requestBody(JSONObject object) throws ModelDiagnostic.Failure {
        try {
            // Only re-checks that the pairing has not expired.
            lan.credential(SystemClock.elapsedRealtime());
        } catch (IllegalStateException expired) {
            throw ModelDiagnostic.failure(ModelDiagnostic.Stage.VALIDATE, ModelDiagnostic.Kind.AUTH_REQUIRED);
        }
        try {
            return new JSONObject(object.toString()).put("model", "codex-personal")
                    .put("shark_session", session).put("shark_round", round++).put("stream", false);
        } catch (Exception encoding) {
            throw ModelDiagnostic.failure(ModelDiagnostic.Stage.VALIDATE, ModelDiagnostic.Kind.INVALID_REQUEST);
        }
    }
}
