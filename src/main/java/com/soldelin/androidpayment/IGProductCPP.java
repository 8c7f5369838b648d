package com.soldelin.androidpayment;

import com.soldelin.androidpayment.controller.IGLocalProduct;

/**
 * A local product of the engine, known only by its id.
 */
public class IGProductCPP extends IGLocalProduct {

    private String productId;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public String getProductId() {
        return productId;
    }
}
