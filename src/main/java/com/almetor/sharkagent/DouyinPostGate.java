/*
 * Picks a posting decision: a body the ledger reports as a duplicate needs confirmation, ahead of
 * the configured auto mode.
 */
package com.almetor.sharkagent;

final class DouyinPostGate {
    enum Decision { AUTO, CONFIRM, CONFIRM_DUPLICATE }

    private DouyinPostGate() {
    }

    static Decision decide(AutoMode configured, XPostLedger ledger, String body) {
        if (ledger.duplicate(body)) {
            return Decision.CONFIRM_DUPLICATE;
        }
        return configured.enabled() ? Decision.AUTO : Decision.CONFIRM;
    }
}
