/*
 * Brings up SharkOverlayService as a signed-in member sees it, with the saved model endpoint on a
 * MockWebServer over HTTPS, and offers helpers to script model replies and drive the panel. The
 * constructor sets up shared state before it creates the service, in this order: accessibility
 * off, FileProvider cache cleared, keystore provider, member session, overlay permission, TLS
 * trust and saved model. close undoes the process-wide parts. Tests use it in try-with-resources,
 * so two harnesses in one test run one after the other.
 */
package com.almetor.sharkagent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.almetor.sharkagent.stubs.SoftwareKeyStoreProvider;

import java.lang.reflect.Field;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The floating Shark for a signed-in member whose saved model service is a local HTTPS server in
 * place of the provider.
 */
final class OverlayHarness implements AutoCloseable {
    final Context context = RuntimeEnvironment.getApplication();
    final MockWebServer model = new MockWebServer();
    /**
     * Captured when the field is initialised, before the constructor replaces the process-wide
     * default, so close can put it back.
     */
    private final SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    final ServiceController<SharkOverlayService> controller;
    final SharkOverlayService service;

    OverlayHarness() throws Exception {
        disconnectAccessibility();
        forgetFileProviderRoots();
        SoftwareKeyStoreProvider.install();
        // Without a saved session the service stops itself at creation (see OverlayTest), so
        // sign-in has to come before create.
        Screen.signIn();
        ShadowSettings.setCanDrawOverlays(true);
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        model.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        model.start();
        // Every HttpsURLConnection in the process now trusts only the server's own localhost
        // certificate, which is what lets the app's HTTPS calls reach the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // The base URL ends in /v1, so the app's model requests land on this server under that
        // path.
        new AgentSecureStore(context).saveModel(new ModelConfiguration(ModelProvider.CUSTOM_OPENAI,
                "shark-test-model", model.url("/v1").toString()), "sk-local-test-key");
        controller = Robolectric.buildService(SharkOverlayService.class).create();
        service = controller.get();
    }

    static MockResponse reply(String content) throws Exception {
        return chat(new JSONObject().put("role", "assistant").put("content", content));
    }

    /**
     * Builds an assistant message with empty content and a single function tool call. The
     * arguments are sent as a JSON string, and the call id is "call-" followed by the tool name.
     */
    static MockResponse toolCall(String name, JSONObject arguments) throws Exception {
        return chat(new JSONObject().put("role", "assistant").put("content", "").put("tool_calls",
                new JSONArray().put(new JSONObject().put("id", "call-" + name).put("type", "function")
                        .put("function", new JSONObject().put("name", name).put("arguments", arguments.toString())))));
    }

    private static MockResponse chat(JSONObject message) throws Exception {
        // Wraps the message as choices[0] with finish_reason "stop", for plain replies and tool
        // calls alike.
        return new MockResponse.Builder().setHeader("Content-Type", "application/json").body(new JSONObject()
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                        .put("finish_reason", "stop"))).toString()).build();
    }

    String panel() {
        return Screen.text(service.panel);
    }

    void send(String text) {
        // Types into the first shown EditText in the panel, then taps the button whose label
        // starts with 发送.
        Screen.all(service.panel, EditText.class).get(0).setText(text);
        button("发送").performClick();
    }

    Button button(String label) {
        return Screen.button(service.panel, label);
    }

    boolean panelOpen() {
        return service.panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Each test has its own app folders, but FileProvider keeps the first ones it saw in a static
     * cache for the rest of the run.
     */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The phone starts with Shark's accessibility service off; a test connects it when needed. */
    private static void disconnectAccessibility() {
        SharkAccessibilityService accessibility = SharkAccessibilityService.current();
        if (accessibility != null) accessibility.onUnbind(null);
    }

    @Override
    public void close() {
        // The service is destroyed first, then accessibility is unbound, the server closed and the
        // default trust restored. The final idle runs any main-looper work still queued, so it
        // cannot run during the next test.
        controller.destroy();
        disconnectAccessibility();
        model.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
