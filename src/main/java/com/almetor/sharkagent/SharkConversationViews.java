/*
 * Builds the conversation screen's views in code: a greeting header, a welcome card of prompt
 * chips, and one row per message. Sizes are given in dp and converted with the display density,
 * and shared rounded backgrounds come from surface. Clicks are handed back to the caller through
 * Consumer callbacks (prompt chosen, text copied, intent chosen), so these methods keep no state
 * of their own.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SharkConversationViews {
  private SharkConversationViews() {}

  /**
   * Rounds value times density, so 8 dp at density 2.75 gives 22 px.
   */
  private static int dp(Context context, int value) {
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(value * density);
  }

  /**
   * The 1 dp border is drawn only when stroke is not Color.TRANSPARENT.
   */
  static GradientDrawable surface(Context context, int fill, int radiusDp, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(context, radiusDp));
    if (stroke != Color.TRANSPARENT) {
      drawable.setStroke(dp(context, 1), stroke);
    }
    return drawable;
  }

  /**
   * The avatar is fixed at 88 by 88 dp and follows the user's gaze; the two text lines below it
   * are static.
   */
  static View hero(Context context) {
    LinearLayout hero = new LinearLayout(context);
    hero.setOrientation(LinearLayout.VERTICAL);
    hero.setGravity(Gravity.CENTER_HORIZONTAL);
    hero.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));

    SharkTaskAvatarView avatar = new SharkTaskAvatarView(context);
    avatar.enableGaze();
    hero.addView(avatar, new LinearLayout.LayoutParams(dp(context, 88), dp(context, 88)));

    TextView greeting = new TextView(context);
    greeting.setText("我是 Shark，你的随身IP小助手");
    greeting.setTextSize(16);
    greeting.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    greeting.setTextColor(SharkUi.color(context, R.color.shark_text));
    // The constructor arguments -2, -2 are WRAP_CONTENT for both width and height.
    LinearLayout.LayoutParams lead = new LinearLayout.LayoutParams(-2, -2);
    lead.topMargin = dp(context, 6);
    hero.addView(greeting, lead);

    TextView abilities = new TextView(context);
    abilities.setText("写文案，做顾问，帮发文案（X、抖音、朋友圈）；整理视频和剪辑视频正在开发中。");
    abilities.setTextSize(13);
    abilities.setGravity(Gravity.CENTER);
    abilities.setTextColor(SharkUi.color(context, R.color.shark_muted));
    abilities.setPadding(0, dp(context, 4), 0, dp(context, 4));
    hero.addView(abilities);
    return hero;
  }

  /**
   * Each chip passes its prompt to choosePrompt, so the text goes into the input box without being
   * sent.
   */
  static View welcome(Context context, Consumer<String> choosePrompt) {
    LinearLayout card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 24));

    TextView title = new TextView(context);
    title.setText("想先做点什么？");
    title.setTextSize(16);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setTextColor(SharkUi.color(context, R.color.shark_text));
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
    titleParams.bottomMargin = dp(context, 8);
    card.addView(title, titleParams);

    // Each entry is a button label and the prompt it inserts; an empty prompt marks a feature that
    // is not ready.
    String[][] chips = {
      {"写一段社媒文案", "帮我写一段社交媒体文案"},
      {"做我的内容顾问", "我想请你做我的内容顾问，帮我分析并给出建议："},
      {"帮我发文案", "在朋友圈发布文字动态。正文："},
      {"整理与剪辑视频 · 开发中", ""}
    };
    // The icons run in the same order as chips and must have the same length, or the loop throws
    // on icons[index].
    int[] icons = {
      R.drawable.shark_ic_write, R.drawable.shark_ic_write, R.drawable.shark_ic_phone,
      R.drawable.shark_ic_image
    };
    for (int index = 0; index < chips.length; index++) {
      Button chip = new Button(context);
      chip.setText(chips[index][0]);
      chip.setAllCaps(false);
      chip.setTextSize(14);
      chip.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      chip.setTextColor(SharkUi.color(context, R.color.shark_muted));
      chip.setPadding(dp(context, 16), 0, dp(context, 16), 0);
      chip.setBackground(
          surface(context, SharkUi.color(context, R.color.shark_background), 16,
              SharkUi.color(context, R.color.shark_border)));
      SharkUi.leadingIcon(chip, icons[index]);
      // A chip with no prompt is disabled and dimmed, and its content description says it is
      // unavailable, so screen readers announce the same state.
      if (chips[index][1].isEmpty()) {
        chip.setEnabled(false);
        chip.setAlpha(.55f);
        chip.setContentDescription(chips[index][0] + "，暂不可用");
      } else {
        chip.setContentDescription(chips[index][0] + "，填入输入框，尚未发送");
        final String prompt = chips[index][1];
        chip.setOnClickListener(view -> choosePrompt.accept(prompt));
      }
      // Chips fill the card's width (-1 is MATCH_PARENT) at a fixed 48 dp height.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(context, 48));
      params.topMargin = dp(context, 8);
      card.addView(chip, params);
    }
    return card;
  }

  /**
   * Plain text is wrapped with EditResult.reply, and a null intent callback means this form never
   * shows preview or share buttons.
   */
  static View message(
      Context context,
      ConversationHistory.Role role,
      String text,
      Consumer<String> copy) {
    return message(context, role, EditResult.reply(text), copy, null);
  }

  /**
   * Builds a label header with a copy button, then a selectable body. Assistant results that carry
   * video also get preview and share buttons, provided an intent callback is given.
   */
  static View message(
      Context context,
      ConversationHistory.Role role,
      EditResult result,
      Consumer<String> copy,
      Consumer<EditResult.IntentSpec> intent) {
    String text = result.message;
    boolean user = role == ConversationHistory.Role.USER;
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 6));
    // Only user rows get a tinted background; Shark replies sit on the parent's background.
    if (user) {
      row.setBackground(
          surface(context, SharkUi.color(context, R.color.shark_tint), 16, Color.TRANSPARENT));
    }

    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = new TextView(context);
    label.setText(user ? "你" : "Shark");
    label.setTextSize(12);
    label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    label.setTextColor(SharkUi.color(context, R.color.shark_muted));
    // Width 0 with weight 1 lets the label take the space the copy button leaves.
    header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

    Button copyButton = new Button(context);
    copyButton.setText("复制");
    copyButton.setTextSize(12);
    copyButton.setAllCaps(false);
    copyButton.setTextColor(SharkUi.color(context, R.color.shark_muted));
    copyButton.setBackgroundColor(Color.TRANSPARENT);
    copyButton.setPadding(0, 0, 0, 0);
    copyButton.setMinWidth(0);
    copyButton.setMinimumWidth(0);
    copyButton.setContentDescription("复制这条" + (user ? "用户消息" : "Shark 回复"));
    // Copies result.message, the same text the body shows.
    copyButton.setOnClickListener(view -> copy.accept(text));
    header.addView(copyButton, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 44)));
    row.addView(header, new LinearLayout.LayoutParams(-1, dp(context, 44)));

    TextView body = new TextView(context);
    body.setText(text);
    body.setTextSize(14);
    body.setTextIsSelectable(true);
    body.setTextColor(SharkUi.color(context, R.color.shark_text));
    body.setLineSpacing(dp(context, 3), 1.05f);
    body.setPadding(0, 0, 0, dp(context, 10));
    body.setContentDescription("可长按选择并复制的消息");
    row.addView(body, new LinearLayout.LayoutParams(-1, -2));

    // All three conditions must hold: a Shark reply, a result with video, and a non-null intent
    // callback.
    if (!user && result.hasVideo() && intent != null) {
      LinearLayout actions = new LinearLayout(context);
      String[] labels = {"预览", "分享…"};
      // These specs run in the same order as labels, so index 0 is preview and index 1 is share.
      EditResult.IntentSpec[] specs = {result.preview(), result.share()};
      for (int index = 0; index < labels.length; index++) {
        Button action = new Button(context);
        action.setText(labels[index]);
        action.setAllCaps(false);
        action.setTextSize(14);
        action.setTextColor(SharkUi.color(context, R.color.shark_text));
        action.setBackground(
            surface(context, SharkUi.color(context, R.color.shark_background), 16,
                SharkUi.color(context, R.color.shark_border)));
        action.setContentDescription(index == 0 ? "预览成片" : "分享成片，发布由你自己确认");
        EditResult.IntentSpec spec = specs[index];
        action.setOnClickListener(view -> intent.accept(spec));
        // Both buttons have weight 1 and split the row evenly; only the second gets a left gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(context, 48), 1);
        if (index > 0) {
          params.leftMargin = dp(context, 8);
        }
        actions.addView(action, params);
      }
      row.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    }
    LinearLayout.LayoutParams card = new LinearLayout.LayoutParams(-1, -2);
    // User rows are indented 38 dp on the left only, which sets them apart from full-width Shark
    // replies.
    int inset = user ? dp(context, 38) : 0;
    card.setMargins(inset, dp(context, 6), 0, dp(context, 6));
    row.setLayoutParams(card);
    return row;
  }
}
