package com.almetor.sharkagent;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The launcher: the member login gate, then the home screen. */
public final class MainActivity extends Activity {
    private AuthClient auth;
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new AuthClient(getAssets());
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SharkUi.color(this, R.color.shark_background));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = SharkUi.dp(this, 24);
        root.setPadding(padding, padding, padding, padding);
        scroll.addView(root, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        String token = new SecureSessionStore(this).getToken();
        if (!ClientAccess.hasAccess(this)) {
            showLogin(null);
        } else if (token == null) {
            showHome();
        } else {
            // A saved token is shown the home screen only once it validates.
            reset();
            root.addView(SharkUi.text(this, "正在验证登录…", 14, false));
            auth.validate(token, new AuthClient.Callback() {
                @Override
                public void onSuccess(MemberSession session) {
                    showHome();
                }

                @Override
                public void onError(String message) {
                    ClientAccess.clear(MainActivity.this);
                    showLogin(message);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        auth.close();
        super.onDestroy();
    }

    private void reset() {
        root.removeAllViews();
        header();
    }

    private void header() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(SharkUi.atmosphere(this));
        int padding = SharkUi.dp(this, 16);
        header.setPadding(padding, padding, padding, padding);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.shark_logo);
        header.addView(logo, new LinearLayout.LayoutParams(SharkUi.dp(this, 64), SharkUi.dp(this, 64)));
        header.addView(SharkUi.text(this, getString(R.string.app_name), 24, true));
        root.addView(header);
    }

    private void showLogin(String message) {
        reset();
        LinearLayout card = SharkUi.card(this, root, "会员登录", "登录后即可使用 Shark。");
        EditText account = new EditText(this);
        account.setHint("帐号");
        account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(account);
        EditText password = new EditText(this);
        password.setHint("密码");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(password);
        TextView error = SharkUi.text(this, message == null ? "" : message, 14, false);
        error.setTextColor(SharkUi.color(this, R.color.shark_error));
        card.addView(error);
        Button login = new Button(this);
        login.setText("登录");
        SharkUi.button(login, true);
        card.addView(login);
        login.setOnClickListener(view -> {
            login.setEnabled(false);
            error.setText("");
            auth.login(account.getText().toString(), password.getText().toString(),
                    new AuthClient.Callback() {
                        @Override
                        public void onSuccess(MemberSession session) {
                            new SecureSessionStore(MainActivity.this).saveToken(session.token);
                            showHome();
                        }

                        @Override
                        public void onError(String text) {
                            error.setText(text);
                            login.setEnabled(true);
                        }
                    });
        });
    }

    private void showHome() {
        reset();
        SharkUi.highlights(this, root);
        Button logout = new Button(this);
        logout.setText("退出登录");
        SharkUi.button(logout, false);
        logout.setOnClickListener(view -> {
            ClientAccess.clear(this);
            showLogin(null);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = SharkUi.dp(this, 16);
        root.addView(logout, params);
    }
}
