package com.almetor.sharkagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Stores each value AES-GCM encrypted with a key held in the Android Keystore, as
 * "base64(iv).base64(ciphertext)".
 */
final class AgentSecureStore {
  private static final String ALIAS = "shark-native-agent-v1";
  private final SharedPreferences preferences;

  AgentSecureStore(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences("shark_agent_secure", Context.MODE_PRIVATE);
  }

  synchronized void put(String name, String value) throws Exception {
    String encoded = encrypt(name, value);
    if (!preferences.edit().putString(name, encoded).commit()) throw new IllegalStateException("STORE_FAILED");
  }

  private String encrypt(String name, String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied; randomized encryption makes the provider generate a fresh one, which is
    // read back with getIV().
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // The preference name is bound as associated data, so a value copied under another name fails
    // to decrypt. That is why saveModel encrypts the same JSON once per name.
    cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
            Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  synchronized String get(String name, String fallback) throws Exception {
    String encoded = preferences.getString(name, null);
    // A missing entry returns the fallback as-is, without decryption.
    if (encoded == null) return fallback;
    // "." is not in the Base64 alphabet, so the first dot separates IV from ciphertext.
    String[] parts = encoded.split("\\.", 2);
    if (parts.length != 2) throw new IllegalStateException("STORE_INVALID");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128-bit tag: a modified value, wrong name or wrong key makes doFinal throw instead of
    // returning text.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  Snapshot loadModel() throws Exception {
    return decodeModel(get("model", "{}"));
  }

  synchronized String openCodeConversationId() throws Exception {
    String id = get("opencode_conversation_id", "");
    // Only a canonical lowercase UUID survives the round trip; a missing or malformed id is
    // replaced with a new one and persisted.
    try { if (UUID.fromString(id).toString().equals(id)) return id; }
    catch (IllegalArgumentException ignored) {}
    id = UUID.randomUUID().toString();
    put("opencode_conversation_id", id);
    return id;
  }

  Snapshot loadProviderModel(ModelProvider provider) throws Exception {
    String saved = get("model_profile." + provider.storageId(), "");
    // Without a per-provider profile, the active model is used, but only if it belongs to the same
    // provider.
    Snapshot result = saved.isEmpty() ? loadModel() : decodeModel(saved);
    if (result.config.provider != provider) throw new IllegalStateException("API_KEY_REQUIRED");
    return result;
  }

  boolean hasProviderModel(ModelProvider provider) {
    try { loadProviderModel(provider); return true; }
    catch (Exception ignored) { return false; }
  }

  private Snapshot decodeModel(String saved) throws Exception {
    JSONObject json = new JSONObject(saved);
    String apiKey = json.optString("key");
    if (apiKey.isEmpty()) throw new IllegalStateException("API_KEY_REQUIRED");
    ModelProvider provider = ModelProvider.fromStoredValue(json.getString("provider"));
    // The stored provider id must round-trip exactly; any other value is rejected as
    // STORE_INVALID.
    if (!provider.storageId().equals(json.getString("provider"))) throw new IllegalStateException("STORE_INVALID");
    return new Snapshot(new ModelConfiguration(provider, json.getString("model"),
            json.optString("base_url"), ModelApiProfile.parseApi(json.optString("api"), provider)), apiKey);
  }

  synchronized void saveModel(ModelConfiguration config, String entry) throws Exception {
    Snapshot old = null;
    // An unreadable previous profile is treated as absent.
    try { old = loadProviderModel(config.provider); } catch (Exception ignored) {}
    String key = EmbeddedModelRules.resolveKey(old == null ? null : old.config, old == null ? null : old.key, config, entry);
    String value = new JSONObject()
            .put("provider", config.provider.storageId())
            .put("model", config.model).put("base_url", config.baseUrl)
            .put("api", config.api.name()).put("key", key).toString();
    String name = "model_profile." + config.provider.storageId();
    // Both values are encrypted before the single commit, so the active model and its provider
    // profile are written together or not at all.
    String active = encrypt("model", value);
    String profile = encrypt(name, value);
    if (!preferences.edit().putString("model", active).putString(name, profile).commit())
      throw new IllegalStateException("STORE_FAILED");
  }

  JSONObject speechSettings() throws Exception {
    return new JSONObject(get("speech_service", "{}"));
  }

  synchronized void saveSpeechSettings(String base, String model, String entry) throws Exception {
    String cleanBase = base == null ? "" : base.trim();
    String cleanModel = model == null ? "" : model.trim();
    // All-blank input clears the speech settings.
    if (cleanBase.isEmpty() && cleanModel.isEmpty() && (entry == null || entry.isEmpty())) {
      put("speech_service", "{}");
      return;
    }
    JSONObject previous = speechSettings();
    String key = SpeechRecognition.savedKey(cleanBase, previous.optString("base_url"),
            previous.optString("key"), entry);
    if (cleanBase.isEmpty()) {
      // Without a base URL a key entry is rejected. Only the model name is validated, with a
      // config that is then discarded.
      if (entry != null && !entry.isEmpty()) throw SpeechCaptions.error("ASR_CONFIG_INVALID");
      new SpeechRecognition.Config("https://configuration.invalid", cleanModel, "validation");
    } else new SpeechRecognition.Config(cleanBase, cleanModel, key);
    put("speech_service", new JSONObject().put("base_url", cleanBase)
            .put("model", cleanModel).put("key", key).toString());
  }

  /**
   * A saved base URL wins. On a personal route without one, this throws rather than reusing the
   * API model's base and key.
   */
  SpeechRecognition.Config loadSpeechService(boolean personalRoute) throws Exception {
    JSONObject saved = speechSettings();
    if (!saved.optString("base_url").isEmpty()) return new SpeechRecognition.Config(
            saved.optString("base_url"), saved.optString("model"), saved.optString("key"));
    if (personalRoute) throw SpeechCaptions.error("ASR_CONFIG_REQUIRED");
    Snapshot active = loadModel();
    return new SpeechRecognition.Config(ModelApiProfile.base(active.config),
            saved.optString("model"), active.key);
  }

  /**
   * Static and synchronized, so concurrent first use cannot generate the key twice.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }

  static final class Snapshot {
    final ModelConfiguration config;
    final String key;
    Snapshot(ModelConfiguration config, String key) { this.config = config; this.key = key; }
  }
}
