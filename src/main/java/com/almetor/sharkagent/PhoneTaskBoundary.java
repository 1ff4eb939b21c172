/*
 * Unchecked exception whose message must be one of six codes naming why a phone task stops; any
 * other code, null included, makes construction throw IllegalArgumentException instead.
 */
package com.almetor.sharkagent;

final class PhoneTaskBoundary extends IllegalStateException {
    PhoneTaskBoundary(String code) {
        super(code);
        if (!"ORDER_BOUNDARY".equals(code) && !"PUBLICATION_CONTEXT_UNVERIFIED".equals(code)
                && !"ORDER_CONTEXT_INCOMPLETE".equals(code)
                && !"PAYMENT_HANDOFF".equals(code)
                && !"SYSTEM_PROTECTED_PAGE".equals(code)
                && !"PUBLISH_AUDIENCE_NOT_VERIFIED".equals(code)) {
            throw new IllegalArgumentException("INVALID_PHONE_BOUNDARY");
        }
    }
}
