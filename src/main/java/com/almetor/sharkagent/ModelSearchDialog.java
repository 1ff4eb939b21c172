/*
 * Builds a searchable Android dialog of selectable rows grouped under headings. providerRows turns
 * each provider from EmbeddedModelRules into a Row whose action hands that provider to a callback.
 * create stacks a search field above a fixed-height scrolling list and rebuilds the list on every
 * text change. Rendering keeps rows whose group, label and detail contain the query
 * (case-insensitive), adds a heading when the group changes, and stops at a limit that grows by
 * 100 with each "more" press.
 */
package com.almetor.sharkagent;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Searchable dialog listing connections or models, grouped by heading. */
final class ModelSearchDialog {
    /**
     * The row for selected gets a different detail text; the match is by reference. Every provider
     * row is enabled.
     */
    static List<Row> providerRows(ModelProvider selected, java.util.function.Consumer<ModelProvider> choose) {
        List<Row> rows = new ArrayList<>();
        for (ModelProvider p : EmbeddedModelRules.providers()) rows.add(new Row(
                ModelApiProfile.group(p), ModelApiProfile.label(p),
                p == selected ? "当前选择" : "点击选择此连接", true, () -> choose.accept(p)));
        return rows;
    }

    /**
     * density turns dp values into pixels, e.g. 16 dp at density 2.0 is 32 px. The neutral and
     * positive buttons are added only when useDefault or manual is non-null.
     */
    static AlertDialog create(Context cx, String title, List<Row> rows, String defaultLabel,
                              Runnable useDefault, String manualLabel, Runnable manual) {
        float d = cx.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(cx); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (16 * d), 0, (int) (16 * d), 0);
        EditText search = new EditText(cx); search.setSingleLine(true); search.setHint("搜索连接或模型");
        root.addView(search);
        ScrollView scroll = new ScrollView(cx); LinearLayout list = new LinearLayout(cx);
        list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, (int) (320 * d)));
        // Single-element arrays let the lambdas read the dialog and change the limit after they
        // are made, since captured locals must be effectively final.
        AlertDialog[] holder = new AlertDialog[1]; int[] limit = {100};
        // Holds render so the "more" button, built inside render, can call render again.
        Runnable[] renderHolder = new Runnable[1];
        Runnable render = () -> {
            list.removeAllViews();
            String q = search.getText().toString().toLowerCase(java.util.Locale.ROOT).trim();
            int shown = 0; String group = "";
            for (Row r : rows) {
                // An empty query is contained in every string, so every row matches until the user
                // types.
                if (!(r.group + " " + r.label + " " + r.detail).toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
                // A heading appears only when the group differs from the previous matching row, so
                // rows of one group must be adjacent or the heading repeats. Because group starts
                // empty, a row whose group is empty gets no heading.
                if (!r.group.equals(group)) {
                    group = r.group; TextView head = new TextView(cx); head.setText(group); head.setTextSize(12);
                    head.setTextColor(SharkUi.color(cx, R.color.shark_muted)); head.setPadding(0, (int) (12 * d), 0, (int) (4 * d));
                    list.addView(head);
                }
                Button b = new Button(cx); b.setAllCaps(false); b.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                b.setText(r.label + (r.detail.isEmpty() ? "" : "\n" + r.detail)); SharkUi.button(b, false);
                b.setEnabled(r.enabled); b.setMinHeight((int) (52 * d));
                // holder is filled before the first render, so the dialog exists by the time any
                // row can be clicked. It is dismissed before the row's action runs.
                b.setOnClickListener(v -> { holder[0].dismiss(); r.choose.run(); });
                list.addView(b, new LinearLayout.LayoutParams(-1, -2));
                if (++shown >= limit[0]) break;
            }
            if (shown == 0) { TextView empty = new TextView(cx); empty.setText("没有匹配项，请换个关键词，或打开连接设置手动填写。"); list.addView(empty); }
            // Each press adds 100 to the limit and rebuilds the list from scratch, e.g. 100 rows,
            // then 200.
            if (shown == limit[0]) { Button more = new Button(cx); more.setText("显示更多（也可搜索完整目录）");
                more.setOnClickListener(v -> { limit[0] += 100; renderHolder[0].run(); }); list.addView(more); }
        };
        renderHolder[0] = render;
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            // A new query shrinks the limit back to 100 before re-rendering.
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { limit[0] = 100; render.run(); }
            @Override public void afterTextChanged(Editable e) { }
        });
        AlertDialog.Builder b = new AlertDialog.Builder(cx).setTitle(title).setView(root).setNegativeButton("返回", null);
        if (useDefault != null) b.setNeutralButton(defaultLabel, (x, y) -> useDefault.run());
        if (manual != null) b.setPositiveButton(manualLabel, (x, y) -> manual.run());
        // The dialog is created before the first render, and the caller must show it.
        holder[0] = b.create(); render.run(); return holder[0];
    }

    static final class Row {
        final String group; final String label; final String detail; final boolean enabled; final Runnable choose;
        Row(String group, String label, String detail, boolean enabled, Runnable choose) {
            this.group = group; this.label = label; this.detail = detail; this.enabled = enabled; this.choose = choose;
        }
    }
}
