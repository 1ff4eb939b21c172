/*
 * Prepares phone requests: normalize rejects unsupported actions and maps a copy onto the field
 * names used downstream, and settleMillis gives how long to wait after an action.
 */
package com.almetor.sharkagent;

import java.util.Arrays;

import org.json.JSONObject;

final class PiPhoneRequest {
    static long settleMillis(JSONObject request) {
        String action = request.optString("action");
        // Every other action waits a flat 350 ms.
        if (!"long_press".equals(action) && !"swipe".equals(action)) {
            return 350L;
        }
        // Gestures wait for their duration (capped at 3 s) plus a short margin.
        int duration = Math.min(3000, request.optInt("duration_ms",
                "long_press".equals(action) ? 800 : 450));
        return Math.max(350L, duration + 150L);
    }

    static JSONObject normalize(JSONObject source) throws Exception {
        String action = source.optString("action");
        if (!Arrays.asList("screenshot", "open_app", "tap", "long_press",
                "input", "swipe", "back", "home").contains(action)) {
            throw new IllegalArgumentException("UNSUPPORTED_PHONE_ACTION");
        }
        // Round-tripping through text copies the request so the caller's object is untouched;
        // original keys such as package_name, x1 and y1 stay alongside the new ones.
        JSONObject normalized = new JSONObject(source.toString());
        if (action.equals("screenshot")) {
            // Renamed to capture, the action that PhoneSafetyPolicy treats as read-only.
            normalized.put("action", "capture");
        }
        if (action.equals("open_app")) {
            // getString throws JSONException when package_name is missing, as getInt below does
            // for x1 or y1.
            normalized.put("package", source.getString("package_name"));
        }
        if (action.equals("swipe")) {
            normalized.put("x", source.getInt("x1")).put("y", source.getInt("y1"));
        }
        return normalized;
    }
}
