/*
 * Builds a scrollable form for entering a one-time pairing code, with a heading chosen by whether
 * the connection is over Wi-Fi (lan true) or USB. The constructor lays out every view in one
 * vertical LinearLayout. Callers read the code field directly and report progress through
 * showStatus, which colors the status line by error state. label and dp are shared helpers for
 * text styling and density scaling.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PersonalPairingForm extends ScrollView {
    /**
     * Package-visible so the owner can read the entered code.
     */
    final EditText code;
    private final TextView status;

    PersonalPairingForm(Context context, boolean lan) {
        super(context);
        setFillViewport(false);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(8), dp(22), dp(12));
        addView(root);

        root.addView(label(lan ? "手机与 Mac 在同一 Wi-Fi" : "手机通过 USB 连接此 Mac", 16, true));
        root.addView(label("1  保持 Mac 开机，并由 Mac 生成本次配对码。", 14, false));
        root.addView(label("2  在下方输入配对码，再连接。配对成功不等于模型已可用，仍需测试连接。", 14, false));

        root.addView(label("本次配对码", 13, true));
        code = new EditText(context);
        code.setSingleLine(true);
        // Disabling saved state keeps the code from being restored when the view is recreated.
        code.setSaveEnabled(false);
        code.setHint("粘贴电脑上本次生成的配对码");
        code.setContentDescription("本次电脑配对码");
        // The password variation masks the code, and autofill is turned off for the field and its
        // descendants.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        code.setTextSize(15);
        code.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(SharkUi.color(getContext(), R.color.shark_tint));
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), SharkUi.color(getContext(), R.color.shark_border));
        code.setBackground(background);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        root.addView(code, new LinearLayout.LayoutParams(-1, -2));

        status = label("尚未连接，请先在电脑上打开连接窗口", 13, false);
        root.addView(status);
        root.addView(label("连接最多保留 30 分钟，关闭应用或到期后需重新配对。任务及必要的界面内容会通过电脑发送给所选服务，请确认你信任这台电脑。", 12, false));
    }

    /**
     * Error messages use the error color; all other messages use the blue color.
     */
    void showStatus(String message, boolean error) {
        status.setText(message);
        status.setTextColor(SharkUi.color(getContext(), error ? R.color.shark_error : R.color.shark_blue));
    }

    private TextView label(String value, int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(SharkUi.color(getContext(), R.color.shark_muted));
        view.setPadding(0, dp(6), 0, dp(10));
        view.setLineSpacing(0, 1.12f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(22) is 60.5, which rounds to 61.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
