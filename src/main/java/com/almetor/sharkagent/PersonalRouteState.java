/*
 * Decides whether the configured personal route is stale. When LAN is configured only its validity
 * counts; otherwise the route is stale only when USB is configured but invalid.
 */
package com.almetor.sharkagent;

final class PersonalRouteState {
    static final String REPAIR = "连接已失效，请打开连接设置重新配对或选择其他连接。";

    static boolean stale(
            boolean lanConfigured, boolean lanValid, boolean usbConfigured, boolean usbValid) {
        return lanConfigured ? !lanValid : usbConfigured && !usbValid;
    }
}
