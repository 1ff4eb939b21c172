/*
 * Robolectric tests of MainActivity's member login and session lifecycle. Screen helpers find
 * views by text or type and poll until asynchronous results show up. The tests cover a refused
 * login, a valid session that opens the home screen and logs out, a token that AuthClient rejects
 * after logout, and an expired stored token being cleared at startup.
 */
package com.almetor.sharkagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void refusedLoginStaysOnTheForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.has(activity, "会员登录"));
        // The first field is the account and the second is the password.
        EditText[] fields = Screen.all(activity, EditText.class).toArray(new EditText[0]);
        fields[0].setText("member@members.example");
        fields[1].setText("a-guessed-password");
        Screen.button(activity, "登录").performClick();
        // The login answer arrives asynchronously, so the test polls for the error text.
        Screen.waitFor(() -> Screen.has(activity, "帐号或密码不正确"));
        assertTrue(Screen.button(activity, "登录").isEnabled());
        // A refused login must leave no token saved.
        assertNull(new SecureSessionStore(activity).getToken());
    }

    @Test
    public void validSessionShowsHomeAndLogoutReturnsToTheForm() {
        // A session is prepared before the activity starts, so it opens on the home screen with
        // the logout button.
        Screen.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> Screen.has(activity, "退出登录"));
        Screen.button(activity, "退出登录").performClick();
        assertTrue(Screen.has(activity, "会员登录"));
        // Logging out also withdraws client access, not just the screen.
        assertFalse(ClientAccess.hasAccess(activity));
        // Only the password field is set; a wrong password after logout is still refused.
        Screen.all(activity, EditText.class).get(1).setText("a-guessed-password");
        Screen.button(activity, "登录").performClick();
        Screen.waitFor(() -> Screen.has(activity, "帐号或密码不正确"));
    }

    @Test
    public void loggedOutTokenNoLongerValidates() {
        AuthClient auth = new AuthClient(RuntimeEnvironment.getApplication().getAssets());
        // Issued at the current time so the token is not expired; any rejection then comes from
        // the logout.
        String token = OfflineMemberSession.issue(
                "member@members.example", System.currentTimeMillis(), new byte[32]).token;
        auth.logout(token);
        // The one-element array lets the callback store its answer, and waitFor polls until either
        // callback has filled it.
        String[] result = new String[1];
        auth.validate(token, new AuthClient.Callback() {
            @Override
            public void onSuccess(MemberSession session) {
                result[0] = "valid";
            }

            @Override
            public void onError(String message) {
                result[0] = message;
            }
        });
        Screen.waitFor(() -> result[0] != null);
        assertEquals("登录已失效，请重新登录", result[0]);
    }

    @Test
    public void expiredSessionIsClearedAtStart() {
        // Issued at time 0, so the saved token has already expired when the activity starts.
        MemberSession session = OfflineMemberSession.issue("member@members.example", 0, new byte[32]);
        new SecureSessionStore(RuntimeEnvironment.getApplication()).saveToken(session.token);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.waitFor(() -> Screen.has(controller.get(), "登录已失效，请重新登录"));
        assertNull(new SecureSessionStore(controller.get()).getToken());
    }
}
