/*
 * Loads a member directory from a text asset and checks account and password pairs against it with
 * PBKDF2-HMAC-SHA256. The file starts with a fixed header line, followed by tab-separated records
 * of account, Base64 salt, iteration count and Base64 32-byte hash. Any bad record, duplicate
 * account or empty file makes parsing throw IllegalArgumentException. Lookups lowercase and trim
 * accounts the same way parsing does, and authenticate also derives a key for unknown accounts,
 * using DUMMY_RECORD.
 */
package com.almetor.sharkagent;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Verifies member credentials from the asset salted-PBKDF2 verifier directory. */
final class EmbeddedMemberDirectory {
    static final String ASSET_NAME = "shark_members_v1.txt";
    private static final String HEADER = "shark-members-v1";
    /**
     * Accepted iteration range per record; a count outside it rejects the whole file.
     */
    private static final int MIN_ITERATIONS = 120_000;
    private static final int MAX_ITERATIONS = 1_000_000;
    /**
     * Cap on non-blank records; reading a 513th record throws.
     */
    private static final int MAX_RECORDS = 512;
    private static final byte[] DUMMY_SALT = "shark-member-v1!".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DUMMY_HASH = new byte[32];
    // Used for unknown accounts so that a key derivation still runs.
    private static final Record DUMMY_RECORD =
            new Record(DUMMY_SALT, MIN_ITERATIONS + 90_000, DUMMY_HASH);

    private final Map<String, Record> members;

    private EmbeddedMemberDirectory(Map<String, Record> members) {
        this.members = Collections.unmodifiableMap(members);
    }

    /**
     * The reader is closed after parsing, whether parsing succeeds or throws.
     */
    static EmbeddedMemberDirectory fromAssets(AssetManager assets) throws IOException {
        try (Reader reader = new InputStreamReader(
                assets.open(ASSET_NAME), StandardCharsets.UTF_8)) {
            return parse(reader);
        }
    }

    static EmbeddedMemberDirectory parse(Reader source) throws IOException {
        BufferedReader reader = source instanceof BufferedReader
                ? (BufferedReader) source : new BufferedReader(source);
        // An empty source gives null here and fails the same way as a wrong header.
        if (!HEADER.equals(reader.readLine())) {
            throw new IllegalArgumentException("Unsupported member directory format");
        }
        Map<String, Record> records = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank lines are skipped and do not count toward MAX_RECORDS.
            if (line.isEmpty()) continue;
            if (records.size() >= MAX_RECORDS) {
                throw new IllegalArgumentException("Too many member records");
            }
            // The -1 limit keeps trailing empty fields, so a line ending in a tab still yields
            // four parts and then fails a later check.
            String[] parts = line.split("\\t", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException("Malformed member record");
            }
            String account = normalizeAccount(parts[0]);
            int iterations;
            byte[] salt;
            byte[] hash;
            // Non-numeric iterations or invalid Base64 are reported as a malformed record.
            try {
                iterations = Integer.parseInt(parts[2]);
                salt = Base64.getDecoder().decode(parts[1]);
                hash = Base64.getDecoder().decode(parts[3]);
            } catch (RuntimeException error) {
                throw new IllegalArgumentException("Malformed member record", error);
            }
            // put runs last, and only once every other check has passed, so a second record whose
            // account normalizes to an existing one, for example differing only in case, is
            // rejected.
            if (!isValidAccount(account) || iterations < MIN_ITERATIONS
                    || iterations > MAX_ITERATIONS || salt.length < 16
                    || salt.length > 64 || hash.length != 32
                    || records.put(account, new Record(salt, iterations, hash)) != null) {
                throw new IllegalArgumentException("Invalid member record");
            }
        }
        if (records.isEmpty()) {
            throw new IllegalArgumentException("Empty member directory");
        }
        return new EmbeddedMemberDirectory(records);
    }

    int size() {
        return members.size();
    }

    /**
     * Returns true only when the account is known and the derived 32-byte key equals the stored
     * hash, compared with MessageDigest.isEqual. An unknown account still goes through a full
     * derivation but always yields false.
     */
    boolean authenticate(String account, String password) throws GeneralSecurityException {
        String normalized = normalizeAccount(account);
        Record member = members.get(normalized);
        Record record = member == null ? DUMMY_RECORD : member;
        char[] chars = password == null ? new char[0] : password.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(
                chars, record.salt, record.iterations, record.hash.length * 8);
        byte[] derived = null;
        try {
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            derived = factory.generateSecret(spec).getEncoded();
            return member != null && MessageDigest.isEqual(derived, record.hash);
        } finally {
            spec.clearPassword();
            Arrays.fill(chars, '\0');
            if (derived != null) Arrays.fill(derived, (byte) 0);
        }
    }

    private static String normalizeAccount(String account) {
        return account == null ? "" : account.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Accounts must be 15 to 128 characters long and end with the directory's fixed member domain.
     */
    private static boolean isValidAccount(String account) {
        return account.length() >= 15 && account.length() <= 128
                && account.endsWith("@members.example")
                && account.indexOf('\t') < 0;
    }

    /**
     * Copies the arrays, so later changes by the caller do not alter stored records.
     */
    private static final class Record {
        final byte[] salt;
        final int iterations;
        final byte[] hash;

        Record(byte[] salt, int iterations, byte[] hash) {
            this.salt = Arrays.copyOf(salt, salt.length);
            this.iterations = iterations;
            this.hash = Arrays.copyOf(hash, hash.length);
        }
    }
}
