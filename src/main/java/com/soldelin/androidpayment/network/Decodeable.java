/*
 * decode fills this object from a stream, and it throws DecodeException for content it cannot
 * read.
 */
package com.soldelin.androidpayment.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response body.
 */
public interface Decodeable<D> {

    class DecodeException extends Exception {
    }

    D createCopy();

    void decode(InputStream inputStream) throws DecodeException, IOException;

    String toHumanReadableString();
}
