package com.soldelin.androidpayment.exception;

/**
 * A receipt could not be read.
 */
public class ReceiptParseException extends Exception {

    public ReceiptParseException(Throwable cause) {
        super(cause);
    }
}
