/*
 * Holds the library's version string as a single constant.
 */
package com.soldelin.androidpayment;

@SuppressWarnings("unused")
public class IGPaymentVersion
{
    public final static String VERSION = "3.0.4-1-g0b939d4";
}
