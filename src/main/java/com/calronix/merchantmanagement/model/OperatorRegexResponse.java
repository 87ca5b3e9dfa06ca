package com.calronix.merchantmanagement.model;

import java.util.Map;

/**
 * The gateway's regex rules, keyed by operator tag.
 */
public class OperatorRegexResponse {
    private boolean success;
    private Map<String, String> rules;

    public boolean isSuccess() {
        return success;
    }

    public Map<String, String> getRules() {
        return rules;
    }
}
