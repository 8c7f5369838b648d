/*
 * Pairs a local product with the remote store product matched to it, and exposes the remote
 * product's fields through getters that tolerate a missing remote product. The pair is fixed at
 * construction. Equality and hashing both use the two parts, so equal products hash alike in sets
 * and maps.
 */
package com.soldelin.androidpayment.controller;

import com.soldelin.androidpayment.Api;
import com.soldelin.androidpayment.IGRemoteProduct;

import java.math.BigInteger;
import java.util.Objects;

/**
 * VO for a Product.
 */
@Api
public class IGProduct {
    private IGLocalProduct localProduct;
    private IGRemoteProduct product;


    public IGProduct(IGLocalProduct localProduct, IGRemoteProduct product) {
        this.localProduct = localProduct;
        this.product = product;
    }


    public IGRemoteProduct getProduct() {
        return product;
    }


    public IGLocalProduct getLocalProduct() {
        return localProduct;
    }


    @Override
    @Api
    public boolean equals(Object o) {
        if (o instanceof IGProduct) {
            IGProduct otherProduct = (IGProduct) o;
            // Local products are compared with the other product's own equals, and remote ones
            // with Objects.equals, so two missing remote products count as equal.
            return otherProduct.localProduct.equals(this.localProduct) && Objects.equals(otherProduct.product, this.product);
        }
        // Any other type reaches Object's identity check, which is false here because o is not
        // this product.
        return super.equals(o);
    }


    @Override
    @Api
    public int hashCode() {
        return Objects.hash(localProduct, product);
    }


    @Api
    public String getProductId() {
        // Each remote getter returns null while no remote product is attached, rather than
        // throwing.
        return getProduct()==null?null:getProduct().getProductId();
    }


    @Api
    public String getProductName() {
        return getProduct()==null?null:getProduct().getProductName();
    }


    @Api
    public BigInteger getExpectedPriceInMicros() {
        return getProduct()==null?null:getProduct().getExpectedPriceInMicros();
    }


    @Api
    public Integer getExpectedPriceInCents() {
        return getProduct()==null?null:getProduct().getExpectedPriceInCents();
    }


    @Api
    public String getProductDescription() {
        return getProduct()==null?null:getProduct().getProductDescription();
    }


    @Api
    public String getCurrencyCode() {
        return getProduct()==null?null:getProduct().getCurrencyCode();
    }


    @Api
    public String getFormattedPrice() {
        return getProduct()==null?null:getProduct().getFormattedPrice();
    }
}
