/*
 * Builds the launcher UI in code inside one ScrollView. onCreate chooses between the login card, a
 * token check or the home screen, and every screen is rebuilt by clearing root and re-adding the
 * header. Home rows open a model settings page, a pairing dialog and a speech settings page; each
 * page has a way back to showHome. The model page keeps provider, model and api in fields that
 * loadCatalog and chooseModel also read and write, while catalog numbers each fetch so late
 * replies can be dropped. Blocking work runs on named threads and posts its results back with
 * runOnUiThread.
 */
package com.almetor.sharkagent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The launcher: the member login gate, then the home screen with the settings. */
public final class MainActivity extends Activity {
    /** Set by the floating Shark, which cannot ask for the microphone itself. */
    static final String EXTRA_REQUEST_RECORD_AUDIO = "request_record_audio";
    /**
     * Created in onCreate and closed in onDestroy.
     */
    private AuthClient auth;
    /**
     * The container every screen is built into; reset() empties it.
     */
    private LinearLayout root;
    private EmbeddedSettingsClient settings;
    /**
     * Holds the fetched model list and the current fetch number, and is shared by loadCatalog,
     * chooseModel and the model button's label.
     */
    private final ModelCatalogState catalog = new ModelCatalogState();
    /**
     * provider, model and api are the model page's working selection, loaded from storage each
     * time the page opens. A null api means the provider's default API is used when saving.
     */
    private ModelProvider provider;
    private String model;
    private ModelApiProfile.Api api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new AuthClient(getAssets());
        settings = new EmbeddedSettingsClient(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SharkUi.color(this, R.color.shark_background));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = SharkUi.dp(this, 24);
        root.setPadding(padding, padding, padding, padding);
        scroll.addView(root, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // Asks for the microphone only when the floating Shark launched this activity with the
        // extra set.
        if (getIntent().getBooleanExtra(EXTRA_REQUEST_RECORD_AUDIO, false)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        String token = new SecureSessionStore(this).getToken();
        // Without client access the login card is shown even if a token is stored. With access and
        // no token the home screen opens directly; with both, the token is validated first.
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
                    // A failed validation clears access, so the next launch goes straight to
                    // login, and the server's message appears on the card.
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
        // Every screen starts from an empty root with the header on top.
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
            // Disabled while the request runs, so repeated taps do not send several logins; it is
            // re-enabled only on error, because success replaces the screen.
            login.setEnabled(false);
            error.setText("");
            auth.login(account.getText().toString(), password.getText().toString(),
                    new AuthClient.Callback() {
                        @Override
                        public void onSuccess(MemberSession session) {
                            // The token is stored before home is shown, so the next onCreate
                            // validates it.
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
        TextView route = SharkUi.text(this, ActiveModelRoute.description(this), 14, false);
        route.setPadding(0, SharkUi.dp(this, 16), 0, 0);
        root.addView(route);
        // When the saved route selection is stale, a warning with the repair text is added under
        // the route description.
        if (ActiveModelRoute.staleSelection(this)) {
            TextView warning = SharkUi.text(this, PersonalRouteState.REPAIR, 14, true);
            warning.setTextColor(SharkUi.color(this, R.color.shark_warning));
            warning.setBackground(SharkUi.surface(this, R.color.shark_warning_surface, 12, 0));
            int padding = SharkUi.dp(this, 12);
            warning.setPadding(padding, padding, padding, padding);
            root.addView(warning);
        }
        SharkUi.highlights(this, root);
        settingsRow("悬浮 Shark\n在任何应用上方随时叫 Shark", this::startOverlay);
        settingsRow("模型连接\n服务商、模型与 API Key", this::showModelSettings);
        settingsRow("USB 连接电脑\n用本人订阅，通过数据线连接 Mac", () -> showPairing(false));
        settingsRow("局域网连接电脑\n用本人订阅，手机与 Mac 在同一 Wi-Fi", () -> showPairing(true));
        settingsRow("语音识别服务\n剪辑字幕使用的语音转文字", this::showSpeechSettings);
        autoModeSwitch();
        Button logout = new Button(this);
        logout.setText("退出登录");
        SharkUi.button(logout, false);
        logout.setOnClickListener(view -> {
            // The server logout is not waited on; access is cleared and login shown right away.
            auth.logout(new SecureSessionStore(this).getToken());
            ClientAccess.clear(this);
            showLogin(null);
        });
        root.addView(logout, spaced());
    }

    /** Opens what the floating Shark still lacks, then starts it. */
    private void startOverlay() {
        // Without overlay permission, a tap only opens that settings page and returns, so the user
        // taps again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        startForegroundService(new Intent(this, SharkOverlayService.class));
        // The service is started first; if the accessibility service is not running, its settings
        // page is then opened too.
        if (SharkAccessibilityService.current() == null) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A new LayoutParams on each call, so no two views share one.
        params.topMargin = SharkUi.dp(this, 12);
        return params;
    }

    private void settingsRow(String label, Runnable open) {
        Button button = new Button(this);
        button.setText(label);
        SharkUi.button(button, false);
        button.setOnClickListener(view -> open.run());
        SharkUi.settingsRow(root, button, spaced());
    }

    private Button action(LinearLayout parent, String label, boolean primary, Runnable run) {
        Button button = new Button(this);
        button.setText(label);
        SharkUi.button(button, primary);
        button.setOnClickListener(view -> run.run());
        parent.addView(button, spaced());
        return button;
    }

    private EditText field(LinearLayout parent, String hint, String value, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setText(value);
        // Secret fields use the password variation and the others the URI variation.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI));
        parent.addView(field);
        return field;
    }

    private void status(TextView view, String message, boolean error) {
        view.setText(message);
        view.setTextColor(SharkUi.color(this, error ? R.color.shark_error : R.color.shark_blue));
    }

    /** Reports an EmbeddedSettingsClient result in the given line. */
    private AgentClient.Callback reporting(TextView view, String success) {
        // Shows success in the normal colour and the client's error message in the error colour.
        return new AgentClient.Callback() {
            @Override
            public void onReply(String reply) {
                status(view, success, false);
            }

            @Override
            public void onError(String message) {
                status(view, message, true);
            }
        };
    }

    /** A settings page in place of the home screen, with a way back. */
    private LinearLayout page(String title, String detail) {
        // Replaces the home screen; the back button rebuilds it with showHome.
        reset();
        LinearLayout card = SharkUi.card(this, root, title, detail);
        action(root, "返回", false, this::showHome);
        return card;
    }

    private void showModelSettings() {
        AgentSecureStore.Snapshot saved = null;
        // If loading throws, saved stays null and the form starts from the first provider and its
        // default model.
        try {
            saved = new AgentSecureStore(this).loadModel();
        } catch (Exception ignored) {
            // Nothing saved yet: the form starts from the first provider.
        }
        provider = saved == null ? EmbeddedModelRules.providers()[0] : saved.config.provider;
        model = saved == null ? provider.defaultModel() : saved.config.model;
        api = saved == null ? null : saved.config.api;
        // Drops any list fetched on an earlier visit, so it cannot be offered for a different
        // provider.
        catalog.invalidate();
        LinearLayout card = page("模型连接", "选择服务商和模型，填写自己的 API Key，保存后测试连接。");
        // An empty placeholder; its real click listener is set below, once refresh exists.
        Button providerButton = action(card, "", false, () -> { });
        EditText baseUrl = field(card, "Base URL，例如 https://example.com/v1",
                saved == null ? "" : saved.config.baseUrl, false);
        Button modelButton = action(card, "", false, () -> { });
        EditText key = field(card, "API Key（留空保留此服务商已保存的 Key）", "", true);
        TextView result = SharkUi.text(this, "", 14, false);
        // Rewrites the labels from the current fields. The base URL field is shown only for
        // providers that require one.
        Runnable refresh = () -> {
            providerButton.setText("服务商\n" + ModelApiProfile.label(provider));
            baseUrl.setVisibility(provider.requiresBaseUrl() ? TextView.VISIBLE : TextView.GONE);
            List<ModelDiscovery.Option> options = catalog.options();
            // With no model chosen the label asks for one; with no list loaded it shows the model
            // id; otherwise SharkCopy builds a label from the model and the number of options.
            modelButton.setText(model == null || model.isEmpty() ? "选择模型"
                    : options == null ? "模型\n" + model : SharkCopy.modelLabel(model, options.size()) + "\n" + model);
        };
        providerButton.setOnClickListener(view -> ModelSearchDialog.create(this, "选择连接",
                ModelSearchDialog.providerRows(provider, selected -> {
                    // The model is worked out before provider is replaced, because the rule
                    // compares the old provider with the selected one.
                    model = ModelSettingsRules.modelAfterProviderSelection(provider, selected, model);
                    // Choosing another provider clears the chosen API and the list, since both
                    // belong to the old provider.
                    if (selected != provider) {
                        api = null;
                        catalog.invalidate();
                    }
                    provider = selected;
                    refresh.run();
                }), null, null, null, null).show());
        modelButton.setOnClickListener(view -> {
            // A loaded list opens the chooser at once; otherwise the fetch is marked as attempted
            // and the chooser opens when the list arrives.
            if (catalog.options() != null) {
                chooseModel(baseUrl.getText().toString(), refresh);
                return;
            }
            catalog.attempted();
            loadCatalog(baseUrl, key, result, () -> chooseModel(baseUrl.getText().toString(), refresh), refresh);
        });
        action(card, "保存", true, () -> {
            try {
                ModelConfiguration config = new ModelConfiguration(provider, model,
                        baseUrl.getText().toString(), api == null ? ModelApiProfile.defaultApi(provider) : api);
                String entry = ModelSettingsRules.keyEntry(key.getText());
                status(result, "正在保存…", false);
                settings.saveModelConfiguration(config, entry, reporting(result, "已保存，当前使用此 API 配置。"));
            } catch (IllegalArgumentException invalid) {
                status(result, invalid.getMessage(), true);
            }
        });
        action(card, "测试连接", false, () -> {
            status(result, "正在测试连接…", false);
            // The test goes through EmbeddedSettingsClient and is not given the form's unsaved
            // values.
            settings.testModelConnection(reporting(result, "连接正常，模型已回复。"));
        });
        card.addView(result);
        refresh.run();
        // The one automatic catalog load, for a provider whose model is still to be chosen.
        if (ModelCatalogState.needsCatalog(model) && catalog.autoLoad()) {
            loadCatalog(baseUrl, key, result, () -> { }, refresh);
        }
    }

    private void loadCatalog(EditText baseUrl, EditText key, TextView result, Runnable loaded,
                             Runnable refresh) {
        // Captured before the thread starts, so changing provider during the fetch does not change
        // what is requested.
        ModelProvider selected = provider;
        ModelConfiguration config;
        String entry;
        try {
            config = ModelCatalogState.catalogConfiguration(selected, baseUrl.getText().toString(),
                    ModelApiProfile.defaultApi(selected));
            entry = ModelSettingsRules.keyEntry(key.getText());
        } catch (IllegalArgumentException invalid) {
            status(result, invalid.getMessage(), true);
            return;
        }
        // Each fetch gets a new number; a reply is used only if catalog still accepts that number,
        // so an older fetch that finishes late is ignored.
        long request = catalog.begin();
        status(result, "正在获取模型列表…", false);
        AgentSecureStore store = new AgentSecureStore(this);
        new Thread(() -> {
            try {
                String catalogKey = entry;
                // An empty key field falls back to the key already saved for this provider, if
                // any.
                if (catalogKey.isEmpty() && store.hasProviderModel(selected)) {
                    catalogKey = store.loadProviderModel(selected).key;
                }
                List<ModelDiscovery.Option> options = ModelDiscovery.load(config, catalogKey,
                        url -> (HttpURLConnection) url.openConnection());
                runOnUiThread(() -> {
                    // A stale reply is dropped entirely: no status, no refresh and no chooser.
                    if (!catalog.complete(request, options)) return;
                    status(result, "已获取 " + options.size() + " 个模型。", false);
                    refresh.run();
                    loaded.run();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Errors from a superseded fetch are not shown.
                    if (catalog.current(request)) {
                        status(result, EmbeddedSettingsClient.friendlyError(error.getMessage()), true);
                    }
                });
            }
        }, "shark-model-catalog").start();
    }

    private void chooseModel(String baseUrl, Runnable refresh) {
        List<ModelSearchDialog.Row> rows = new ArrayList<>();
        // One row per fetched option; the fourth argument tells whether the option names its own
        // API.
        for (ModelDiscovery.Option option : catalog.options()) {
            rows.add(new ModelSearchDialog.Row(ModelApiProfile.label(provider), option.label(),
                    option.capabilities(), option.api != null, () -> {
                        // Takes model and API from the chosen option, building the configuration
                        // with that option's API.
                        ModelConfiguration selected = ModelCatalogState.selection(
                                ModelCatalogState.catalogConfiguration(provider, baseUrl, option.api), option);
                        model = selected.model;
                        api = selected.api;
                        refresh.run();
                    }));
        }
        String fallback = provider.defaultModel();
        ModelSearchDialog.create(this, "选择模型", rows, "使用默认模型",
                fallback.isEmpty() ? null : () -> {
                    model = fallback;
                    api = null;
                    refresh.run();
                }, ModelProvider.CUSTOM_MODEL_LABEL, () -> {
                    EditText typed = new EditText(this);
                    typed.setSingleLine(true);
                    typed.setHint("模型 ID");
                    new AlertDialog.Builder(this).setTitle(ModelProvider.CUSTOM_MODEL_LABEL)
                            .setMessage(ModelApiProfile.modelHint(provider)).setView(typed)
                            .setNegativeButton("返回", null)
                            .setPositiveButton("确定", (dialog, which) -> {
                                // A typed model id is trimmed, and the API is cleared so the
                                // provider default applies.
                                model = typed.getText().toString().trim();
                                api = null;
                                refresh.run();
                            }).show();
                }).show();
    }

    private void showPairing(boolean lan) {
        PersonalPairingForm form = new PersonalPairingForm(this, lan);
        // The positive button gets no listener here, because the dialog would close when it was
        // tapped.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(lan ? "局域网连接电脑" : "USB 连接电脑")
                .setView(form)
                .setPositiveButton("连接", null)
                .setNeutralButton("使用已保存的 API", (d, which) -> ActiveModelRoute.selectSavedApi(this))
                .setNegativeButton("返回", null)
                .create();
        // The route description on the home screen follows whatever the dialog changed.
        dialog.setOnDismissListener(d -> showHome());
        dialog.show();
        // Set after show() so that connecting keeps the dialog open for its status.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Read on the UI thread, before the background thread starts.
            String code = form.code.getText().toString().trim();
            form.showStatus("正在连接…", false);
            new Thread(() -> {
                try {
                    // Both pairing paths block, so they run off the main thread; a LAN code is
                    // first exchanged for a session and then made the active route.
                    if (lan) ActiveModelRoute.activateLan(this, LanCodexSession.pair(code));
                    else ActiveModelRoute.pair(this, code);
                } catch (Exception error) {
                    runOnUiThread(() -> form.showStatus(
                            EmbeddedSettingsClient.friendlyError(error.getMessage()), true));
                    // Returns so a failed pairing is not followed by a connection test.
                    return;
                }
                runOnUiThread(() -> {
                    form.showStatus("已配对，正在测试连接…", false);
                    // After pairing, the model connection is tested and the result shown in the
                    // form.
                    settings.testModelConnection(new AgentClient.Callback() {
                        @Override
                        public void onReply(String reply) {
                            form.showStatus("连接正常，可以开始使用。", false);
                        }

                        @Override
                        public void onError(String message) {
                            form.showStatus(message, true);
                        }
                    });
                });
            }, "shark-personal-pair").start();
        });
    }

    private void showSpeechSettings() {
        AgentSecureStore store = new AgentSecureStore(this);
        JSONObject saved;
        try {
            // Unreadable settings count as none, so all fields start empty.
            saved = store.speechSettings();
        } catch (Exception unreadable) {
            saved = new JSONObject();
        }
        LinearLayout card = page("语音识别服务",
                "剪辑字幕时把音频上传到此 OpenAI 兼容服务识别。全部留空则清除，改用当前 API 配置。");
        EditText base = field(card, "Base URL，例如 https://example.com/v1", saved.optString("base_url"), false);
        EditText speechModel = field(card, "模型，例如 whisper-1", saved.optString("model"), false);
        EditText key = field(card, "API Key（留空保留同一地址已保存的 Key）", "", true);
        TextView result = SharkUi.text(this, "", 14, false);
        action(card, "保存", true, () -> {
            try {
                store.saveSpeechSettings(base.getText().toString(), speechModel.getText().toString(),
                        key.getText().toString());
                // Cleared when all three fields together trim to empty; for example "", " " and ""
                // join to " ", which trims to "".
                boolean cleared = (base.getText().toString() + speechModel.getText() + key.getText()).trim().isEmpty();
                status(result, cleared ? "已清除语音识别服务设置。" : "已保存语音识别服务。", false);
                // The key field is emptied after a successful save.
                key.setText("");
            } catch (Exception error) {
                status(result, EmbeddedSettingsClient.friendlyError(error.getMessage()), true);
            }
        });
        card.addView(result);
    }

    private void autoModeSwitch() {
        AutoMode mode = AutoModePreferences.mode(this);
        Switch toggle = new Switch(this);
        toggle.setText("自动模式\n授权任务中的发布等提交不再逐次确认");
        toggle.setTextColor(SharkUi.color(this, R.color.shark_text));
        // Shows the stored state before the listener is attached, so this first setChecked
        // triggers no dialog.
        toggle.setChecked(mode.enabled());
        toggle.setOnCheckedChangeListener((view, checked) -> {
            // Turning the switch off disables auto mode at once, without a dialog.
            if (!checked) {
                mode.disable();
            } else if (mode.needsConfirmation()) {
                new AlertDialog.Builder(this)
                        .setTitle("开启自动模式")
                        .setMessage("开启后，Shark 在你授权的任务中会直接点击发布、提交等按钮，不再逐次请你确认；"
                                + "可能重复的发布、付款、密码和删除等操作仍会停下交给你。你可以随时关闭。")
                        .setPositiveButton("我已了解，开启", (dialog, which) -> mode.enable(true))
                        .setNegativeButton("取消", (dialog, which) -> view.setChecked(false))
                        .setOnCancelListener(dialog -> view.setChecked(false))
                        .show();
            } else {
                // No confirmation is needed this time, so auto mode is enabled without showing the
                // dialog.
                mode.enable(false);
            }
        });
        root.addView(toggle, spaced());
    }
}
