package com.almetor.sharkagent;

/** The checks a phone action passes on its way to the device. */
final class DeviceBridgeServer {
    interface Authorizer {
        /** Runs right before the action is dispatched. */
        void beforeDispatch();

        /** Throws to refuse the action described by the snapshot. */
        void authorize(PhoneActionSnapshot snapshot) throws Exception;
    }

    private DeviceBridgeServer() {
    }
}
