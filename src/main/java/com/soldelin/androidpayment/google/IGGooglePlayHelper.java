package com.soldelin.androidpayment.google;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Response codes of the Google Play billing service.
 */
public class IGGooglePlayHelper {

    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK",
            "User cancelled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned"
    };

    /**
     * Codes logged as errors.
     */
    public static final Set<Integer> BILLING_ERRORS = new HashSet<>(Arrays.asList(3, 4, 5, 6, 8));

    /**
     * Codes logged as warnings.
     */
    public static final Set<Integer> BILLING_WARNINGS = new HashSet<>(Arrays.asList(1, 2, 7));

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return code + ": " + RESPONSE_DESCRIPTIONS[code];
        }
        return code + ": Unknown response code";
    }

    /**
     * Reads a bundle's RESPONSE_CODE: absent means 0 (OK); any other type than Integer or Long is
     * an error (6).
     */
    public static int getResponseCode(Object responseCode) {
        if (responseCode == null) {
            return 0;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            return ((Long) responseCode).intValue();
        }
        return 6;
    }
}
