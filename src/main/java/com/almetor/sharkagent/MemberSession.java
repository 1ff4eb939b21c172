/*
 * Immutable value holding a member's session token, member ID, whether a password change is
 * required, and the expiry in epoch milliseconds; it does no checks itself.
 */
package com.almetor.sharkagent;

/** Member session token and its metadata. */
final class MemberSession {
    final String token;
    final String memberId;
    final boolean mustChangePassword;
    final long expiresAtEpochMillis;

    MemberSession(String token, String memberId, boolean mustChangePassword, long expiresAtEpochMillis) {
        this.token = token;
        this.memberId = memberId;
        this.mustChangePassword = mustChangePassword;
        this.expiresAtEpochMillis = expiresAtEpochMillis;
    }
}
