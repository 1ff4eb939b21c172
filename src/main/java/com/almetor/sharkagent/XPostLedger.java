/*
 * Keeps post-intent records as newline-separated lines under one store key, each line holding body
 * hash, task ID, timestamp and status. Every method reads the whole value and writes it back
 * whole. The constructor first rewrites INTENT records to UNKNOWN, duplicate scans for a recent
 * matching hash, intent appends a line, and result rewrites the status for one task ID.
 */
package com.almetor.sharkagent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 本地发帖意图账本：每行为 正文哈希|任务 ID|时间|状态。
 * 用于在十分钟窗口内识别可能的重复发布；它是尽力而为的客户端防重，不是跨设备事务。
 */
final class XPostLedger {
    /**
     * 600,000 ms.
     */
    static final long WINDOW_MS = 10L * 60L * 1000L;
    enum Status { INTENT, UNKNOWN, PUBLISHED }

    private final AutoMode.Store store;
    private final AutoMode.Clock clock;
    private final String key;

    XPostLedger(AutoMode.Store store, AutoMode.Clock clock) {
        this(store, clock, "x_intents");
    }

    XPostLedger(AutoMode.Store store, AutoMode.Clock clock, String key) {
        if (!key.matches("[a-z_]+")) throw new IllegalArgumentException("ledger key");
        this.store = store; this.clock = clock; this.key = key;
        conservativeRecovery();
    }

    /** 未完成的意图无法确认是否已提交，构造时一律保守转为未知。 */
    private void conservativeRecovery() {
        String current = store.get(key);
        // Matches only newline-terminated records, which every line appended by intent is.
        String recovered = current.replace("|INTENT\n", "|UNKNOWN\n");
        if (!current.equals(recovered)) store.put(key, recovered);
    }

    static String hash(String body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(body.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Yields 64 lowercase hex characters, so the hash column never contains the separator.
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    /** 同一正文在十分钟窗口内已有记录即视为重复；时间戳损坏时也视为重复。 */
    synchronized boolean duplicate(String body) {
        String digest = hash(body);
        // An empty store splits into one empty line, which the column check skips.
        for (String line : store.get(key).split("\n")) {
            String[] columns = line.split("\\|");
            if (columns.length != 4 || !columns[0].equals(digest)) continue;
            try {
                // Example: now 1,000,000 and stored 500,000 gives 500,000 < 600,000, a duplicate;
                // a future timestamp gives a negative difference and also counts.
                if (clock.now() - Long.parseLong(columns[2]) < WINDOW_MS) return true;
            } catch (NumberFormatException corrupt) { return true; }
        }
        return false;
    }

    /** 提交前追加一条意图记录。 */
    synchronized void intent(String taskId, String body) {
        // Restricting task IDs keeps separators and newlines out of the record.
        if (!taskId.matches("[A-Za-z0-9-]+")) throw new IllegalArgumentException("task id");
        store.put(key, store.get(key) + hash(body) + "|" + taskId + "|" + clock.now()
                + "|" + Status.INTENT.name() + "\n");
    }

    /** 按任务 ID 更新状态；格式不符的行被丢弃。 */
    synchronized void result(String taskId, Status status) {
        StringBuilder next = new StringBuilder();
        for (String line : store.get(key).split("\n")) {
            String[] columns = line.split("\\|");
            // Malformed lines are dropped, and every line with a matching task ID gets the new
            // status.
            if (columns.length != 4) continue;
            next.append(columns[0]).append('|').append(columns[1]).append('|').append(columns[2]).append('|')
                    .append(columns[1].equals(taskId) ? status.name() : columns[3]).append('\n');
        }
        store.put(key, next.toString());
    }
}
