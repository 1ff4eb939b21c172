/*
 * Static helpers that build and style the app's views in code from its color and drawable
 * resources. dp and color convert sizes and resource ids, surface builds the rounded backgrounds
 * that button, card, icon, iconGlyph and settingsRow reuse, and text picks its color from the
 * size, which card and highlights rely on. card, settingsRow and highlights add the views they
 * build to the given parent, so the order of calls sets the order on screen.
 */
package com.almetor.sharkagent;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SharkUi {
    /**
     * Rounds to whole pixels at the display density, e.g. 16 dp at density 2.75 gives 44 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int color(Context context, int id) {
        return context.getColor(id);
    }

    /**
     * fill and stroke are color resource ids; a stroke of 0 means no border, any other id draws a
     * 1 dp border, and radiusDp is converted to pixels.
     */
    static GradientDrawable surface(Context context, int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(context, fill));
        drawable.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) drawable.setStroke(dp(context, 1), color(context, stroke));
        return drawable;
    }

    /**
     * Primary buttons get a filled blue background with surface-colored bold 16 sp text, others a
     * bordered surface background with blue 14 sp text; both wrap the background in a ripple and
     * keep a 48 dp minimum height.
     */
    static void button(android.widget.Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(color(context, primary ? R.color.shark_surface : R.color.shark_blue));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(color(context, R.color.shark_ripple)),
                surface(context, primary ? R.color.shark_blue : R.color.shark_surface, 12,
                primary ? 0 : R.color.shark_border), null));
        // TextView and View each keep their own minimum height, so both are set.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        // Removes the default press elevation animation so the flat background is not lifted on
        // touch.
        button.setStateListAnimator(null);
        if (primary) {
            button.setTextSize(16);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        // A two-line label gets a bold title line and a smaller, muted second line.
        String label = button.getText().toString();
        // Example: "Start\nRuns now" gives divider 5, so "Start" is 16 dp bold and "Runs now" is
        // 12 dp muted; a label with no newline, or one that begins with it, keeps the plain
        // styling.
        int divider = label.indexOf('\n');
        if (divider > 0) {
            SpannableString spanned = new SpannableString(label);
            spanned.setSpan(new AbsoluteSizeSpan(16, true), 0, divider,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanned.setSpan(new StyleSpan(Typeface.BOLD), 0, divider,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanned.setSpan(new AbsoluteSizeSpan(12, true), divider + 1, label.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanned.setSpan(new ForegroundColorSpan(color(context, R.color.shark_muted)),
                    divider + 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(spanned);
            // Start alignment keeps the two lines of different size lined up on the same edge.
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    static TextView text(Context context, String value, int sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        // The size picks the color: 12 sp text is muted and every other size uses the main text
        // color.
        view.setTextColor(color(context, sp == 12 ? R.color.shark_muted : R.color.shark_text));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The card is added to parent with a 16 dp top margin before its title and body are filled in,
     * and is returned so callers can append more views below the body.
     */
    static LinearLayout card(Context context, LinearLayout parent, String title, String body) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        card.setBackground(surface(context, R.color.shark_surface, 16, R.color.shark_border));
        card.setElevation(dp(context, 1));
        // Outline shadow colors can only be set from API 28 onward.
        if (Build.VERSION.SDK_INT >= 28) {
            card.setOutlineAmbientShadowColor(color(context, R.color.shark_shadow));
            card.setOutlineSpotShadowColor(color(context, R.color.shark_shadow));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 16);
        parent.addView(card, params);
        card.addView(text(context, title, 16, true));
        TextView detail = text(context, body, 12, false);
        detail.setPadding(0, dp(context, 8), 0, dp(context, 8));
        card.addView(detail);
        return card;
    }

    /**
     * Turns a text button into a 48x48 dp round tinted target whose text is a glyph at 22 sp; the
     * 24 dp radius is half the side, which gives a circle, and label becomes the spoken
     * description.
     */
    static void icon(android.widget.Button button, String label) {
        Context context = button.getContext();
        button.setContentDescription(label);
        button.setBackground(surface(context, R.color.shark_tint, 24, 0));
        button.setPadding(0, 0, 0, 0);
        button.setTextSize(22);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48));
        params.rightMargin = dp(context, 8);
        button.setLayoutParams(params);
    }

    /**
     * Vertical gradient from the header glow color at the top to the surface color at the bottom.
     */
    static GradientDrawable atmosphere(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                color(context, R.color.shark_header_glow), color(context, R.color.shark_surface)
        });
    }

    static void leadingIcon(TextView view, int iconId) {
        // mutate gives this view its own drawable state, so later changes do not carry over to
        // other drawables loaded from the same resource.
        Drawable icon = view.getContext().getDrawable(iconId).mutate();
        icon.setBounds(0, 0, dp(view.getContext(), 24), dp(view.getContext(), 24));
        // Relative placement puts the icon on the start side, which flips in right-to-left
        // layouts, and the bounds set above give it its 24 dp size.
        view.setCompoundDrawablesRelative(icon, null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 16));
    }

    /**
     * Clears the text and draws the icon as a 24 dp layer centred over the round tinted surface,
     * all inside a ripple, so the button shows only the icon.
     */
    static void iconGlyph(android.widget.Button button, int iconId) {
        Context context = button.getContext();
        button.setText("");
        Drawable icon = context.getDrawable(iconId).mutate();
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                surface(context, R.color.shark_tint, 24, 0), icon});
        layers.setLayerSize(1, dp(context, 24), dp(context, 24));
        layers.setLayerGravity(1, Gravity.CENTER);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                color(context, R.color.shark_ripple)), layers, null));
        button.setPadding(0, 0, 0, 0);
    }

    /**
     * Wraps button in a bordered row with a trailing chevron; the button's weight of 1 gives it
     * all the width left after the 48 dp chevron, and the row goes into parent with the given
     * params.
     */
    static void settingsRow(LinearLayout parent, android.widget.Button button,
                            LinearLayout.LayoutParams params) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(surface(context, R.color.shark_surface, 16, R.color.shark_border));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                color(context, R.color.shark_ripple)), surface(context, R.color.shark_surface, 16, 0), null));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Single-line labels get bold 16 sp text, while two-line labels keep the styling they
        // already have, such as the spans from button.
        if (button.getText().toString().indexOf('\n') < 0) {
            button.setTextSize(16);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        // Text that runs past two lines ends in an ellipsis.
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextColor(color(context, R.color.shark_text));
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.shark_ic_chevron);
        arrow.setPadding(dp(context, 8), dp(context, 12), dp(context, 16), dp(context, 12));
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The chevron forwards taps to the button only while the button is enabled, and is hidden
        // from accessibility so the button is the single focus target.
        arrow.setOnClickListener(view -> { if (button.isEnabled()) button.performClick(); });
        row.addView(arrow, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        parent.addView(row, params);
    }

    static void highlights(Context context, LinearLayout root) {
        // items and icons are parallel arrays read with the same index, so they must stay the same
        // length.
        String[] items = {"写文案，把灵感变成作品", "理素材，快速找到重点", "办琐事，让手机替你忙"};
        int[] icons = {R.drawable.shark_ic_write, R.drawable.shark_ic_image, R.drawable.shark_ic_phone};
        for (int i = 0; i < items.length; i++) {
            TextView item = text(context, items[i], 14, false);
            leadingIcon(item, icons[i]);
            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            item.setPadding(0, dp(context, 8), 0, dp(context, 8));
            root.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
