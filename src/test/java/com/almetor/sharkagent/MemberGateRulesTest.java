/*
 * Checks the member rules on their own: EmbeddedMemberDirectory parsing and password checks, and
 * OfflineMemberSession issuing and validating tokens. Each directory line is built with the same
 * PBKDF2 scheme the file format carries. A test can therefore change a single thing, such as the
 * account, the iteration count or the header, and see that exact change accepted or refused.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class MemberGateRulesTest {
    private static final byte[] SALT = "0123456789abcdef".getBytes();

    /**
     * Builds one directory line of four tab-separated fields: the account, the Base64 salt, the
     * iteration count and the Base64 256-bit PBKDF2-HMAC-SHA256 hash of the password. The salt is
     * fixed, so every record uses the same one.
     */
    private static String record(String account, int iterations, String password) throws Exception {
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), SALT, iterations, 256)).getEncoded();
        Base64.Encoder b64 = Base64.getEncoder();
        return account + "\t" + b64.encodeToString(SALT) + "\t" + iterations + "\t" + b64.encodeToString(hash);
    }

    private static EmbeddedMemberDirectory parse(String body) throws Exception {
        // Prepends the version-1 header line, so tests pass only record lines. An empty body
        // leaves a file with a header and no members.
        return EmbeddedMemberDirectory.parse(new StringReader("shark-members-v1\n" + body));
    }

    @Test
    public void directoryAuthenticatesOnlyTheRecordedPassword() throws Exception {
        EmbeddedMemberDirectory directory = parse(
                record("ann@members.example", 120_000, "correct horse") + "\n\n");
        assertEquals(1, directory.size());
        // Spaces around the account and its letter case are ignored on lookup.
        assertTrue(directory.authenticate("  ANN@members.example ", "correct horse"));
        assertFalse(directory.authenticate("ann@members.example", "correct horsf"));
        assertFalse(directory.authenticate("bob@members.example", "correct horse"));
    }

    @Test
    public void directoryRejectsMalformedFiles() throws Exception {
        String good = record("ann@members.example", 120_000, "x");
        assertThrows(IllegalArgumentException.class,
                () -> EmbeddedMemberDirectory.parse(new StringReader("shark-members-v2\n" + good)));
        assertThrows(IllegalArgumentException.class, () -> parse(""));
        // These are refused in turn: a trailing tab that adds an empty fifth field, a second line
        // whose account matches the first once it is trimmed and lower-cased, an account outside
        // members.example, and 119,999 iterations, one below the 120,000 the other records use.
        assertThrows(IllegalArgumentException.class, () -> parse(good + "\t"));
        assertThrows(IllegalArgumentException.class, () -> parse(good + "\n" + good.replaceFirst("ann", " ANN")));
        assertThrows(IllegalArgumentException.class, () -> parse(record("ann@example.com", 120_000, "x")));
        assertThrows(IllegalArgumentException.class, () -> parse(record("ann@members.example", 119_999, "x")));
    }

    @Test
    public void sessionTokensExpireAndRejectTampering() {
        MemberSession session = OfflineMemberSession.issue("ann@members.example", 1_000, new byte[32]);
        assertNotNull(OfflineMemberSession.validate(session.token, 2_000));
        // Expiry is exclusive: at exactly expiresAtEpochMillis the token is already refused.
        assertNull(OfflineMemberSession.validate(session.token, session.expiresAtEpochMillis));
        // Changing the token's offline1 marker or appending characters both make it invalid. A
        // null token yields null, not an exception.
        assertNull(OfflineMemberSession.validate(session.token.replace("offline1", "offline2"), 2_000));
        assertNull(OfflineMemberSession.validate(session.token + "AAAA", 2_000));
        assertNull(OfflineMemberSession.validate(null, 2_000));
        // A 16-byte key is refused, while the 32-byte key above is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> OfflineMemberSession.issue("ann@members.example", 1_000, new byte[16]));
    }
}
