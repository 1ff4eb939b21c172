/*
 * Holds one USB pairing parsed from a code made of five digits, a dot and a 43-character token,
 * and tracks whether that pairing is still usable. The constructor sets a 30-minute expiry. health
 * and limit can only shorten the expiry and the request budget, and description turns the state
 * into a status message. All methods that touch mutable state are synchronized.
 */
package com.almetor.sharkagent;

final class PersonalCodexPairing {
    private final String capability;
    private final int port;
    private final long created;
    private long expires;
    private long checked = -1;
    private int remaining = 12;
    private boolean disconnected;

    PersonalCodexPairing(String code, long now) {
        // For a code such as 50123 followed by a dot and 43 characters, the port is 50123. Ports
        // outside 49152–65535 are rejected after parsing.
        if (code == null || !code.matches("[0-9]{5}\\.[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("USB_PAIRING_INVALID");
        }
        port = Integer.parseInt(code.substring(0, 5));
        if (port < 49152 || port > 65535) {
            throw new IllegalArgumentException("USB_PAIRING_INVALID");
        }
        // Index 6 skips the five digits and the dot.
        capability = code.substring(6);
        created = now;
        expires = now + 30L * 60L * 1000L;
    }

    String endpoint() {
        return "http://127.0.0.1:" + port + "/model";
    }

    synchronized String credential(long now) {
        if (now < created || now >= expires) {
            throw new IllegalStateException("USB_PAIRING_EXPIRED");
        }
        return capability;
    }

    /**
     * started may not precede creation, lifetime is at most 30 minutes and requests at most 12.
     * min ensures neither limit ever grows, and a valid check clears disconnected.
     */
    synchronized void health(long started, long lifetimeMs, int requests) {
        if (started < created || lifetimeMs < 0
                || lifetimeMs > 30L * 60L * 1000L || requests < 0 || requests > 12) {
            throw new IllegalArgumentException("USB_HEALTH_INVALID");
        }
        expires = Math.min(expires, started + lifetimeMs);
        remaining = Math.min(remaining, requests);
        checked = started;
        disconnected = false;
    }

    synchronized void limit(int requests) { remaining = Math.min(remaining, requests); }
    synchronized int requestsRemaining() { return remaining; }
    synchronized void disconnected() { disconnected = true; }

    /**
     * Checks run in order: expiry, spent budget, disconnect, never checked. For example, expiry 90
     * s away, a check 5 s ago and 4 requests left reports 4, 90 and 5.
     */
    synchronized String description(long now) {
        if (now < created || now >= expires) return "已到期，请重新启动并配对";
        if (remaining <= 0) return "请求预算已用尽，连接已结束";
        if (disconnected) return "已断开，请检查 Mac 连接";
        if (checked < 0) return "配对码有效，等待检查连接";
        return "USB 已连接，剩余" + remaining + "次／约" + Math.max(0, (expires - now) / 1000)
                + "秒；" + Math.max(0, (now - checked) / 1000) + "秒前核验";
    }
}
