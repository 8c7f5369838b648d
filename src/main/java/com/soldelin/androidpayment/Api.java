package com.soldelin.androidpayment;

/**
 * Annotated code will be part of the payment API
 */
public @interface Api {
}
