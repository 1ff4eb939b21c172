package com.almetor.sharkagent;

import java.net.URI;
import java.util.Locale;

/** The speech recognition service: an OpenAI-compatible audio transcription endpoint. */
final class SpeechRecognition {
    static final String DEFAULT_MODEL = "whisper-1";

    /** A validated service address, model and key; every failure is ASR_CONFIG_INVALID. */
    static final class Config {
        final String base;
        final String model;
        final String key;
        /** Named in the upload consent, so the user sees where the audio goes. */
        final String host;

        Config(String base, String model, String key) {
            String cleanBase = base == null ? "" : base.trim();
            String cleanModel = model == null ? "" : model.trim();
            String cleanKey = key == null ? "" : key.trim();
            URI uri;
            try {
                uri = new URI(cleanBase);
            } catch (Exception invalid) {
                throw SpeechCaptions.error("ASR_CONFIG_INVALID");
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!(scheme.equals("https") || scheme.equals("http")) || uri.getHost() == null
                    || uri.getUserInfo() != null || cleanBase.length() > 500
                    || cleanModel.length() > 200 || cleanKey.length() > 4096
                    || !singleLine(cleanModel) || !singleLine(cleanKey)) {
                throw SpeechCaptions.error("ASR_CONFIG_INVALID");
            }
            this.base = cleanBase.replaceAll("/+$", "");
            this.model = cleanModel.isEmpty() ? DEFAULT_MODEL : cleanModel;
            this.key = cleanKey;
            this.host = uri.getHost().toLowerCase(Locale.ROOT);
        }

        private static boolean singleLine(String value) {
            return value.indexOf('\n') < 0 && value.indexOf('\r') < 0 && value.indexOf('\0') < 0;
        }
    }

    private SpeechRecognition() {
    }

    /**
     * A new entry wins; a blank entry keeps the saved key only for the same service, so a key is
     * never sent to another address.
     */
    static String savedKey(String base, String previousBase, String previousKey, String entry) {
        String typed = entry == null ? "" : entry.trim();
        if (!typed.isEmpty()) return typed;
        String clean = base == null ? "" : base.trim();
        return !clean.isEmpty() && clean.equals(previousBase) && previousKey != null ? previousKey : "";
    }
}
