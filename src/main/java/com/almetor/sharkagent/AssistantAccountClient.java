package com.almetor.sharkagent;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Binds the generic sync adapter to one user account and trusted phone. */
final class AssistantAccountClient implements AutoCloseable {
    interface StorageFactory {
        AssistantSyncAdapter.Storage open() throws Exception;
    }

    private final String deviceId;
    private final AssistantSyncAdapter adapter;
    private final LongSupplier clock;
    private volatile boolean closed;
    private boolean connected;

    static AssistantAccountClient connect(Context context, String issuer, String userId,
            String deviceId, AssistantSyncHttpTransport.SessionSource sessions,
            boolean syncConsent) throws Exception {
        if (!syncConsent) throw new AssistantSyncAdapter.Failure("SYNC_CONSENT_REQUIRED");
        AssistantAccountClient[] owner = new AssistantAccountClient[1];
        AssistantSyncHttpTransport transport = new AssistantSyncHttpTransport(
                issuer, userId, deviceId, () -> {
                    if (owner[0] != null && owner[0].closed) return null;
                    // Only user-scoped sessions may drive the account sync.
                    AssistantSyncHttpTransport.Session session = sessions.current();
                    return session != null && "user".equals(session.scope) ? session : null;
                });
        String name = hex(MessageDigest.getInstance("SHA-256")
                .digest((issuer + "\u0000" + userId + "\u0000" + deviceId)
                        .getBytes(StandardCharsets.UTF_8)));
        StorageFactory storage = () -> new AccountFileStorage(new File(context.getFilesDir(),
                "assistant-accounts/" + name + "/projection.json"));
        AssistantAccountClient client = connect(userId, deviceId, true, storage, transport,
                System::currentTimeMillis);
        owner[0] = client;
        return client;
    }

    static AssistantAccountClient connect(String userId, String deviceId, boolean syncConsent,
            StorageFactory storage, AssistantSyncAdapter.Transport transport,
            LongSupplier clock) throws Exception {
        if (!syncConsent) throw new AssistantSyncAdapter.Failure("SYNC_CONSENT_REQUIRED");
        validId(userId);
        validId(deviceId);
        JSONObject handshake = transport.request(command("devices.list", new JSONObject()));
        requireOk(handshake);
        ownPhone(handshake.getJSONArray("data"), deviceId);
        AssistantSyncAdapter adapter = new AssistantSyncAdapter(
                userId, deviceId, storage.open(), transport);
        AssistantAccountClient client = new AssistantAccountClient(deviceId, adapter, clock);
        client.refresh();
        return client;
    }

    private AssistantAccountClient(String deviceId, AssistantSyncAdapter adapter,
            LongSupplier clock) {
        this.deviceId = deviceId;
        this.adapter = adapter;
        this.clock = clock;
    }

    synchronized JSONObject snapshot() throws Exception {
        ensureOpen();
        return adapter.snapshot().put("cloudConnected", connected);
    }

    synchronized JSONArray refresh() throws Exception {
        ensureOpen();
        try {
            JSONArray devices = adapter.devices();
            ownPhone(devices, deviceId);
            adapter.pull();
            connected = true;
            return devices;
        } catch (Exception exception) {
            connected = false;
            throw exception;
        }
    }

    synchronized String submitTurn(String text, String targetDeviceId, JSONArray requiredCaps)
            throws Exception {
        ensureOpen();
        validId(targetDeviceId);
        if (text == null || text.trim().isEmpty()
                || text.getBytes(StandardCharsets.UTF_8).length > 8000)
            throw new AssistantSyncAdapter.Failure("INVALID_INPUT");
        if (requiredCaps == null || requiredCaps.length() > 64)
            throw new AssistantSyncAdapter.Failure("INVALID_INPUT");
        JSONArray devices = refresh();
        JSONObject target = null;
        for (int i = 0; i < devices.length(); i++)
            if (targetDeviceId.equals(devices.getJSONObject(i).optString("deviceId")))
                target = devices.getJSONObject(i);
        if (target == null || !"ACTIVE".equals(target.optString("status"))
                || !("PHONE".equals(target.optString("kind"))
                || "DESKTOP".equals(target.optString("kind"))))
            throw new AssistantSyncAdapter.Failure("INVALID_TARGET");
        JSONArray allowed = target.getJSONArray("caps");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < requiredCaps.length(); i++) {
            String cap = requiredCaps.getString(i);
            boolean granted = false;
            if (!cap.matches("[a-z][A-Za-z0-9_.:-]{0,191}") || !seen.add(cap))
                throw new AssistantSyncAdapter.Failure("INVALID_INPUT");
            for (int j = 0; j < allowed.length(); j++)
                if (cap.equals(allowed.getString(j))) granted = true;
            if (!granted) throw new AssistantSyncAdapter.Failure("CAPABILITY_NOT_AUTHORIZED");
        }
        String message = UUID.randomUUID().toString();
        String task = UUID.randomUUID().toString();
        long now = clock.getAsLong();
        adapter.enqueue("message.append", new JSONObject().put("messageId", message)
                .put("conversationId", "main").put("role", "user").put("parts",
                        new JSONArray().put(new JSONObject()
                                .put("type", "text").put("text", text))));
        adapter.flush();
        checkRejected("messageId", message);
        adapter.enqueue("task.submit", new JSONObject().put("taskId", task)
                .put("conversationId", "main").put("executor",
                        new JSONObject().put("kind", "DEVICE").put("deviceId", targetDeviceId))
                .put("kind", "chat.turn").put("instruction", "chat.turn")
                .put("inputs", new JSONObject().put("userMessageId", message))
                .put("requiredCaps", new JSONArray(requiredCaps.toString()))
                .put("queuePolicy", new JSONObject()
                        .put("mode", "WAIT").put("expiresAt", now + 60_000L))
                .put("deadlineAt", now + 300_000L));
        adapter.flush();
        checkRejected("taskId", task);
        adapter.pull();
        return task;
    }

    synchronized void cancel(String taskId) throws Exception {
        ensureOpen();
        validId(taskId);
        adapter.enqueue("task.cancel", new JSONObject().put("taskId", taskId));
        adapter.flush();
        checkRejected("taskId", taskId);
        adapter.pull();
    }

    synchronized void retryPending() throws Exception {
        ensureOpen();
        adapter.flush();
        refresh();
    }

    private void checkRejected(String key, String id) throws Exception {
        JSONArray rejected = adapter.snapshot().getJSONArray("rejected");
        for (int i = 0; i < rejected.length(); i++)
            if (id.equals(rejected.getJSONObject(i).getJSONObject("payload").optString(key)))
                throw new AssistantSyncAdapter.Failure(
                        rejected.getJSONObject(i).getString("code"));
    }

    private void ensureOpen() throws AssistantSyncAdapter.Failure {
        if (closed) throw new AssistantSyncAdapter.Failure("ASSISTANT_CLOSED");
    }

    @Override
    public synchronized void close() {
        closed = true;
        connected = false;
    }

    private static void ownPhone(JSONArray devices, String deviceId) throws Exception {
        if (devices.length() > 200) throw new AssistantSyncAdapter.Failure("INVALID_RESPONSE");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (deviceId.equals(device.optString("deviceId"))) {
                if (!"ACTIVE".equals(device.optString("status")))
                    throw new AssistantSyncAdapter.Failure("DEVICE_NOT_AUTHORIZED");
                if (!"PHONE".equals(device.optString("kind")))
                    throw new AssistantSyncAdapter.Failure("DEVICE_KIND_MISMATCH");
                return;
            }
        }
        throw new AssistantSyncAdapter.Failure("DEVICE_NOT_AUTHORIZED");
    }

    private static JSONObject command(String type, JSONObject payload) throws Exception {
        return new JSONObject().put("version", 2).put("commandId", UUID.randomUUID().toString())
                .put("type", type).put("payload", payload);
    }

    private static void requireOk(JSONObject response) throws Exception {
        if (response == null || !(response.opt("ok") instanceof Boolean))
            throw new AssistantSyncAdapter.Failure("INVALID_RESPONSE");
        if (!response.getBoolean("ok")) {
            String code = response.getJSONObject("error").getString("code");
            throw new AssistantSyncAdapter.Failure(
                    code.matches("[A-Z][A-Z0-9_]{0,63}") ? code : "INVALID_RESPONSE");
        }
    }

    private static void validId(String value) throws AssistantSyncAdapter.Failure {
        if (value == null || !value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))
            throw new AssistantSyncAdapter.Failure("INVALID_INPUT");
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    private static final class AccountFileStorage implements AssistantSyncAdapter.Storage {
        private final AtomicFile file;

        AccountFileStorage(File target) { file = new AtomicFile(target); }

        @Override
        public String load() throws Exception {
            if (!file.getBaseFile().exists()) return null;
            try (InputStream input = file.openRead();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 16 * 1024 * 1024)
                        throw new IOException("CLIENT_STORAGE_LIMIT");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        @Override
        public void save(String value) throws Exception {
            file.getBaseFile().getParentFile().mkdirs();
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(value.getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception exception) {
                if (output != null) file.failWrite(output);
                throw exception;
            }
        }
    }
}
