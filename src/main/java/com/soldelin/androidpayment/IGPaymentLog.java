/*
 * The level and the delegate are static, so one setting applies to every caller in the process.
 * Debug and info lines must pass the level check before they are routed. Error lines skip that
 * check and are routed at any level.
 */
package com.soldelin.androidpayment;

import android.util.Log;

/**
 * The payment library's log. Lines below the log level are dropped; the rest go to the delegate,
 * or to android.util.Log when there is none.
 */
public class IGPaymentLog {

    /**
     * Declaration order sets the ranking compareTo uses: Debug below Info below Error.
     */
    public enum Level {
        Debug, Info, Error
    }

    public interface IGPaymentLogDelegate {
        void d(String tag, String message);

        void i(String tag, String message);

        void e(String tag, String message);

        void e(String tag, String message, Throwable tr);
    }

    /**
     * Debug by default, so every line passes until a higher level is set.
     */
    private static Level logLevel = Level.Debug;
    private static IGPaymentLogDelegate paymentLogDelegate;

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    public static void setPaymentLogDelegate(IGPaymentLogDelegate delegate) {
        paymentLogDelegate = delegate;
    }

    public static void d(String tag, String message) {
        // Passes only at level Debug; at Info or Error, compareTo returns a positive value and the
        // line is dropped.
        if (logLevel.compareTo(Level.Debug) <= 0) {
            if (paymentLogDelegate != null) {
                paymentLogDelegate.d(tag, message);
            } else {
                Log.d(tag, message);
            }
        }
    }

    public static void i(String tag, String message) {
        // Passes at Debug or Info; at Error, Error.compareTo(Info) is 1 and the line is dropped.
        if (logLevel.compareTo(Level.Info) <= 0) {
            if (paymentLogDelegate != null) {
                paymentLogDelegate.i(tag, message);
            } else {
                Log.i(tag, message);
            }
        }
    }

    /**
     * No level check, so errors are routed even at level Error.
     */
    public static void e(String tag, String message) {
        if (paymentLogDelegate != null) {
            paymentLogDelegate.e(tag, message);
        } else {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if (paymentLogDelegate != null) {
            paymentLogDelegate.e(tag, message, tr);
        } else {
            Log.e(tag, message, tr);
        }
    }
}
