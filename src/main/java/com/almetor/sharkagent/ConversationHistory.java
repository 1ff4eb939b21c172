/*
 * Keeps a bounded, synchronized list of user and assistant messages, saves it to and restores it
 * from JSON, and builds size-limited views for a model. One view is a labelled text transcript;
 * the other is a role/content JSON array. Every insertion, restored ones included, goes through
 * add, which trims, drops empty text, caps length and evicts the oldest entries beyond the limit.
 * Both builders walk from newest to oldest, so recent messages win the character budget.
 */
package com.almetor.sharkagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversationHistory {
    enum Role { USER, ASSISTANT }
    static final class Message { final Role role; final String text;
        Message(Role role, String text) { this.role = role; this.text = text; } }

    private final ArrayList<Message> messages = new ArrayList<>();
    private final int maxMessages;
    private final int maxContextChars;

    /**
     * Both limits are clamped to at least 1, so zero or negative arguments still give a working
     * history.
     */
    ConversationHistory(int maxMessages, int maxContextChars) {
        this.maxMessages = Math.max(1, maxMessages);
        this.maxContextChars = Math.max(1, maxContextChars);
    }

    synchronized void addUser(String text) { add(Role.USER, text); }
    synchronized void addAssistant(String text) { add(Role.ASSISTANT, text); }
    /**
     * The copy is made under the lock, so callers can iterate it while other threads add messages.
     */
    synchronized List<Message> snapshot() { return Collections.unmodifiableList(new ArrayList<>(messages)); }

    synchronized String toJson() {
        JSONArray result = new JSONArray();
        // Roles are written as enum constant names, which restore reads back with Role.valueOf.
        for (Message m : messages) try { result.put(new JSONObject()
                .put("role", m.role.name()).put("text", m.text)); } catch (JSONException e) { throw new IllegalStateException(e); }
        return result.toString();
    }

    synchronized void restore(String raw) {
        try {
            JSONArray array = new JSONArray(raw);
            ArrayList<Message> restored = new ArrayList<>();
            // Only the last maxMessages saved entries are read.
            for (int i = Math.max(0, array.length() - maxMessages); i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                restored.add(new Message(Role.valueOf(item.getString("role")), item.getString("text")));
            }
            // Clearing happens only after every entry parsed, so bad JSON, an unknown role or a
            // missing key leaves the history unchanged.
            messages.clear();
            for (Message m : restored) add(m.role, m.text);
        } catch (Exception ignored) {}
    }

    synchronized String buildContext() {
        ArrayList<String> lines = new ArrayList<>();
        int total = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            String line = (m.role == Role.USER ? "用户：" : "Shark：") + m.text;
            // The +1 counts the joining newline; the newest line is always kept, and the walk
            // stops at the first older line that does not fit. With a limit of 10, a 6-char newest
            // line uses 7, and a 5-char next line would need 13, so it is dropped.
            if (!lines.isEmpty() && line.length() + total + 1 > maxContextChars) break;
            // An oversized line keeps its tail, so its label prefix is what gets cut.
            if (line.length() > maxContextChars) line = line.substring(line.length() - maxContextChars);
            lines.add(line);
            total += line.length() + 1;
        }
        Collections.reverse(lines);
        return String.join("\n", lines);
    }

    synchronized JSONArray buildAgentHistory() {
        ArrayList<Message> selected = new ArrayList<>();
        int budget = maxContextChars;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message source = messages.get(i);
            // This budget counts message text only, without labels or separators; e.g. a
            // 150-character newest message against a budget of 100 keeps its last 100 characters
            // and ends the walk.
            if (!selected.isEmpty() && source.text.length() > budget) break;
            String text = source.text.length() > budget
                    ? source.text.substring(source.text.length() - budget) : source.text;
            selected.add(new Message(source.role, text));
            budget -= text.length();
            if (budget <= 0) break;
        }
        Collections.reverse(selected);
        JSONArray result = new JSONArray();
        for (Message m : selected) try { result.put(new JSONObject()
                .put("role", m.role == Role.USER ? "user" : "assistant")
                .put("content", m.text)); } catch (JSONException e) { throw new IllegalStateException(e); }
        return result;
    }

    private void add(Role role, String text) {
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return;
        // Keeps the first 32000 characters of an oversized message.
        if (clean.length() > 32000) clean = clean.substring(0, 32000);
        messages.add(new Message(role, clean));
        while (messages.size() > maxMessages) messages.remove(0);
    }
}
