/*
 * Drives MainActivity's settings screens under Robolectric and checks, against a MockWebServer,
 * what each screen sends and stores. It covers a custom model provider, USB and LAN pairing with a
 * computer, the speech service, the auto-mode acknowledgement and the warning after a stale LAN
 * choice. open() runs before each test: it installs the software keystore and calls Screen.signIn
 * before building the activity. close() shuts the server and restores the default TLS factory.
 * Dialogs are read through getLatestDialog, so each step acts on the dialog that opened last.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;

import com.almetor.sharkagent.stubs.SoftwareKeyStoreProvider;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * An OpenAI-style chat completion with one assistant message, queued wherever a test expects a
     * chat request.
     */
    private static final String CHAT_REPLY = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"OK\"}}]}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Read when JUnit builds the test instance, which it does afresh for each test. It therefore
     * holds the default before any test replaces it, so close() can put it back.
     */
    private final SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private MainActivity activity;

    @Before
    public void open() {
        // Must come before the activity is built, so that any AndroidKeyStore lookup during setup
        // finds this provider.
        SoftwareKeyStoreProvider.install();
        Screen.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> Screen.has(activity, "退出登录"));
    }

    @After
    public void close() {
        server.close();
        // The default factory is process-wide, so a test that trusted the mock certificate would
        // otherwise leave it trusted for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(body).build();
    }

    private static AlertDialog dialog() {
        // The dialog Robolectric saw last; once a second dialog opens, this returns that one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Returns the first EditText, in Screen.all order, whose hint starts with the given text, so
     * 'API Key' also matches a longer hint; fields without a hint are skipped and no match fails
     * the test.
     */
    private EditText field(String hint) {
        for (EditText field : Screen.all(activity, EditText.class)) {
            if (field.getHint() != null && field.getHint().toString().startsWith(hint)) return field;
        }
        throw new AssertionError("no field " + hint);
    }

    @Test
    public void customProviderLoadsItsCatalogSavesAndPassesTheTest() throws Exception {
        // Queued in the order the app must ask: the model catalog, then the chat of the connection
        // test.
        server.enqueue(json(200, "{\"data\":[{\"id\":\"shark-test-model\"}]}"));
        server.enqueue(json(200, CHAT_REPLY));
        HeldCertificate certificate = https("localhost");
        // Model services must use HTTPS; this machine trusts the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        Screen.button(activity, "模型连接").performClick();
        Screen.button(activity, "服务商").performClick();
        // Matches the provider button by whatever ModelApiProfile.label gives CUSTOM_OPENAI, so
        // the test follows a change of that label.
        Screen.button(dialog().getWindow().getDecorView(),
                ModelApiProfile.label(ModelProvider.CUSTOM_OPENAI)).performClick();
        field("Base URL").setText(server.url("/v1").toString());
        field("API Key").setText("sk-local-test-key");
        Screen.button(activity, "选择模型").performClick();
        Screen.waitFor(() -> dialog().isShowing());
        Screen.button(dialog().getWindow().getDecorView(), "shark-test-model").performClick();
        assertTrue(Screen.has(activity, "shark-test-model"));
        Screen.button(activity, "保存").performClick();
        Screen.waitFor(() -> Screen.has(activity, "已保存"));
        Screen.button(activity, "测试连接").performClick();
        Screen.waitFor(() -> Screen.has(activity, "连接正常"));

        // takeRequest returns requests in arrival order: the catalog first, then the chat. The
        // chat must carry the key as a Bearer token and name the chosen model.
        assertEquals("/v1/models", server.takeRequest().getUrl().encodedPath());
        RecordedRequest chat = server.takeRequest();
        assertEquals("Bearer sk-local-test-key", chat.getHeaders().get("Authorization"));
        assertTrue(chat.getBody().utf8().contains("shark-test-model"));
        Screen.button(activity, "返回").performClick();
        assertTrue(Screen.has(activity, "shark-test-model"));
    }

    @Test
    public void usbPairingChecksTheComputerHealth() throws Exception {
        int port;
        // Takes a free port from the OS and folds it into 49152..65151. floorMod leaves 0..15999,
        // so local port 40000 gives 49152 + 8000 = 57152. The probe is closed before the server
        // binds.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = 49152 + Math.floorMod(probe.getLocalPort(), 16000);
        }
        server.enqueue(json(200, "{\"live\":true,\"expires_in_ms\":1800000,\"requests_remaining\":12}"));
        server.start(port);
        Screen.button(activity, "USB 连接电脑").performClick();
        PersonalPairingForm form = Screen.all(dialog().getWindow().getDecorView(), PersonalPairingForm.class).get(0);
        // The code is the port, a dot and a 43-character token; only the token comes back, as the
        // Bearer value on /health.
        form.code.setText(port + "." + "c".repeat(43));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> Screen.text(form).contains("连接正常"));
        RecordedRequest health = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/health", health.getUrl().encodedPath());
        assertEquals("Bearer " + "c".repeat(43), health.getHeaders().get("Authorization"));
        dialog().dismiss();
        Screen.waitFor(() -> Screen.has(activity, "Mac USB"));
    }

    private String lanCode(HeldCertificate certificate) throws Exception {
        String pin = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(certificate.certificate().getEncoded()));
        return "lan1:127.0.0.1:" + server.getPort() + ":" + "t".repeat(43) + ":" + pin;
    }

    private HeldCertificate https(String host) throws Exception {
        // Self-signed for the given host and served by the server, which this also starts; each
        // test calls it once and gets the certificate back to trust or pin.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.start();
        return certificate;
    }

    @Test
    public void lanPairingSendsModelRequestsWithItsCredential() throws Exception {
        server.enqueue(json(200, "{\"credential\":\"lan-credential-0123456789\",\"expires_in_ms\":600000}"));
        server.enqueue(json(200, CHAT_REPLY));
        // The default SSL factory stays unchanged here, so the self-signed server is reached only
        // through the pin in the code. The code's token then goes to /pair, and the returned
        // credential authorizes /model.
        String code = lanCode(https("127.0.0.1"));
        Screen.button(activity, "局域网连接电脑").performClick();
        PersonalPairingForm form = Screen.all(dialog().getWindow().getDecorView(), PersonalPairingForm.class).get(0);
        form.code.setText(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> Screen.text(form).contains("连接正常"));
        RecordedRequest pair = server.takeRequest();
        assertEquals("/pair", pair.getUrl().encodedPath());
        assertTrue(pair.getBody().utf8().contains("t".repeat(43)));
        RecordedRequest model = server.takeRequest();
        assertEquals("/model", model.getUrl().encodedPath());
        assertEquals("Bearer lan-credential-0123456789", model.getHeaders().get("Authorization"));
        assertTrue(model.getBody().utf8().contains("\"model\":\"codex-personal\""));
        assertTrue(ActiveModelRoute.description(activity).contains("127.0.0.1"));
    }

    @Test
    public void lanPairingRefusesAnotherCertificateAndUsedCodes() throws Exception {
        https("127.0.0.1");
        // Another self-signed certificate, so the pin in the code cannot match the one served.
        // Pairing must fail in the handshake before the server counts any request.
        HeldCertificate other = new HeldCertificate.Builder().build();
        IllegalStateException tls = assertThrows(IllegalStateException.class,
                () -> LanCodexSession.pair(lanCode(other)));
        assertEquals("LAN_TLS_REJECTED", tls.getMessage());
        assertEquals(0, server.getRequestCount());
        assertThrows(IllegalArgumentException.class, () -> LanCodexSession.endpoint("lan1:127.0.0.1:80:x:y"));
    }

    @Test
    public void lanPairingMapsTheComputerAnswers() throws Exception {
        HeldCertificate certificate = https("127.0.0.1");
        // Answers for two successive pair calls: 409 must map to LAN_PAIR_ALREADY_USED, and a 200
        // whose credential is the five-character 'short' must map to LAN_PAIRING_RESPONSE_INVALID.
        server.enqueue(json(409, "{}"));
        server.enqueue(json(200, "{\"credential\":\"short\",\"expires_in_ms\":600000}"));
        assertEquals("LAN_PAIR_ALREADY_USED", assertThrows(IllegalStateException.class,
                () -> LanCodexSession.pair(lanCode(certificate))).getMessage());
        assertEquals("LAN_PAIRING_RESPONSE_INVALID", assertThrows(IllegalStateException.class,
                () -> LanCodexSession.pair(lanCode(certificate))).getMessage());
    }

    @Test
    public void speechServiceIsSavedAndClearedByBlankFields() throws Exception {
        Screen.button(activity, "语音识别服务").performClick();
        field("Base URL").setText("https://asr.example.com/v1");
        field("模型").setText("whisper-large");
        field("API Key").setText("asr-key-123456");
        Screen.button(activity, "保存").performClick();
        assertTrue(Screen.has(activity, "已保存语音识别服务"));
        // Read back from the secure store: the saved host is the URL's host alone, without scheme
        // or path, and the key is kept as typed.
        SpeechRecognition.Config config = new AgentSecureStore(activity).loadSpeechService(true);
        assertEquals("asr.example.com", config.host);
        assertEquals("asr-key-123456", config.key);

        field("Base URL").setText("");
        field("模型").setText("");
        Screen.button(activity, "保存").performClick();
        assertTrue(Screen.has(activity, "已清除"));
        assertEquals(0, new AgentSecureStore(activity).speechSettings().length());
    }

    @Test
    public void speechKeyStaysWithItsOwnService() {
        // Cases by position (URL, earlier URL, earlier key, typed key). The same service with a
        // blank typed key keeps 'old'. Another service with nothing typed gives ''. A typed key
        // wins after trimming, so ' new ' becomes 'new'.
        assertEquals("old", SpeechRecognition.savedKey("https://a.example", "https://a.example", "old", " "));
        assertEquals("", SpeechRecognition.savedKey("https://b.example", "https://a.example", "old", ""));
        assertEquals("new", SpeechRecognition.savedKey("https://b.example", "https://a.example", "old", " new "));
        assertThrows(IllegalArgumentException.class, () -> new SpeechRecognition.Config("ftp://a.example", "", ""));
        assertThrows(IllegalArgumentException.class, () -> new SpeechRecognition.Config("https://u:p@a.example", "", ""));
    }

    @Test
    public void autoModeAsksTheAcknowledgementOnce() {
        Switch toggle = Screen.all(activity, Switch.class).get(0);
        toggle.setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.waitFor(() -> !toggle.isChecked());
        assertFalse(AutoModePreferences.mode(activity).enabled());

        toggle.setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> AutoModePreferences.mode(activity).enabled());
        // Once accepted, switching off disables at once, and switching on again opens no new
        // dialog: the latest dialog stays the same object and auto mode is enabled straight away.
        toggle.setChecked(false);
        assertFalse(AutoModePreferences.mode(activity).enabled());
        AlertDialog asked = dialog();
        toggle.setChecked(true);
        assertTrue(asked == dialog());
        assertTrue(AutoModePreferences.mode(activity).enabled());
    }

    @Test
    public void staleLanSelectionShowsTheRepairWarning() {
        // Marks the LAN route as chosen in the private preference file (mode 0), then drops the
        // LAN connection. A freshly built activity thus finds a selection with nothing behind it
        // and must show PersonalRouteState.REPAIR.
        activity.getSharedPreferences("shark_personal_route", 0).edit().putBoolean("lan_selected", true).commit();
        ActiveModelRoute.disconnectLan();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> Screen.has(restarted, PersonalRouteState.REPAIR));
    }
}
