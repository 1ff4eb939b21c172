/*
 * Creates and checks offline tokens that need no server. issue builds a token holding the expiry
 * time and a base64url-encoded 32-byte nonce, and validate parses such a token back into a
 * MemberSession.
 */
package com.almetor.sharkagent;

import java.util.Arrays;
import java.util.Base64;

/**
 * Issues and validates local session tokens of the form
 * {@code offline1.<expiresAt>.<base64url nonce>}.
 */
final class OfflineMemberSession {
    /**
     * Thirty days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    private static final long SESSION_TTL_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    private static final int NONCE_BYTES = 32;
    private static final String PREFIX = "offline1";

    private OfflineMemberSession() {
        // static utility
    }

    static MemberSession issue(String memberId, long nowMillis, byte[] nonce) {
        if (memberId == null || memberId.isEmpty() || nonce == null || nonce.length != NONCE_BYTES) {
            throw new IllegalArgumentException("Invalid offline session input");
        }
        // addExact throws ArithmeticException rather than wrapping when nowMillis is near
        // Long.MAX_VALUE.
        long expiresAt = Math.addExact(nowMillis, SESSION_TTL_MILLIS);
        String encodedNonce = Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(nonce, nonce.length));
        String token = PREFIX + "." + expiresAt + "." + encodedNonce;
        return new MemberSession(token, memberId, false, expiresAt);
    }

    static MemberSession validate(String token, long nowMillis) {
        if (token == null) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so offline1.5. yields three parts and then
        // fails the nonce length check.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || !PREFIX.equals(parts[0])) {
            return null;
        }
        try {
            long expiresAt = Long.parseLong(parts[1]);
            byte[] nonce = Base64.getUrlDecoder().decode(parts[2]);
            // A token is rejected from its exact expiry instant onward. Parse and decode errors
            // are caught below and also yield null.
            if (nonce.length != NONCE_BYTES || expiresAt <= nowMillis) {
                return null;
            }
            // The session carries the fixed id member, not the id given to issue, because the
            // token does not encode it.
            return new MemberSession(token, "member", false, expiresAt);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
