package com.soldelin.androidpayment.network;

/**
 * Receives the outcome of an {@link IGHTTPRequest}.
 */
public interface IGHTTPRequestDelegate<D extends Decodeable<D>> {

    void httpRequestDidFinish(IGHTTPRequest request, D response);

    void httpRequestDidFail(IGHTTPRequest request, Integer status, IGHTTPRequest.IGHTTPError error);
}
