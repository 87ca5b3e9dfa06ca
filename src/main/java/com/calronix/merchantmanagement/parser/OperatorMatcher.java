package com.calronix.merchantmanagement.parser;

import java.util.Locale;

/** Maps a payment SMS sender id to the operator tag that keys the gateway's regex rules. */
public class OperatorMatcher {

    public static String match(String sender) {
        if (sender == null) {
            return null;
        }
        switch (sender.trim().toLowerCase(Locale.ROOT)) {
            case "bkash":
                return "bkash";
            case "nagad":
                return "nagad";
            case "rocket":
            case "16216":
                return "rocket";
            default:
                return null;
        }
    }
}
