package com.soldelin.androidpayment;

/**
 * Asks the store which of the given product identifiers it knows. The answer goes to the delegate.
 */
public abstract class IGProductRequest<O extends IGContext> {

    public interface IGProductRequestDelegate {
        void productRequestDidRetrieveValidProducts(IGRemoteProduct[] remoteProducts);

        void productRequestDidFailWithError(String errorMessage);
    }

    private IGProductRequestDelegate delegate;

    public abstract IGProductRequest<O> createCopyWith(O context);

    public abstract void requestValidProductIds(String[] productIds);

    public void setProductRequestDelegate(IGProductRequestDelegate delegate) {
        this.delegate = delegate;
    }

    public IGProductRequestDelegate getDelegate() {
        return delegate;
    }
}
