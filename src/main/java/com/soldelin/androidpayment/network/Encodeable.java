/*
 * encode writes this object to a stream, and it throws EncodeException for an object it cannot
 * write.
 */
package com.soldelin.androidpayment.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a request body.
 */
public interface Encodeable<E> {

    class EncodeException extends Exception {
    }

    E createCopy();

    void encode(OutputStream outputStream) throws EncodeException, IOException;
}
