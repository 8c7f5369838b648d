/*
 * Holds one store product's price, identity, texts and currency exactly as given to the
 * constructor. No method changes them afterwards, and the getters return them as stored. The only
 * derived value is the price in cents, computed from the micros value.
 */
package com.soldelin.androidpayment;

import java.math.BigInteger;

/**
 * A product as the store describes it.
 */
@Api
public class IGRemoteProduct {

    /**
     * One currency unit is 1,000,000 micros and also 100 cents, so one cent is 10,000 micros.
     */
    private static final BigInteger MICROS_PER_CENT = BigInteger.valueOf(10000);

    private String formattedPrice;
    private String productId;
    private String productName;
    private BigInteger expectedPriceInMicros;
    private String productDescription;
    private String currencyCode;

    public IGRemoteProduct(String formattedPrice, String productId, String productName,
                           BigInteger expectedPriceInMicros, String productDescription, String currencyCode) {
        this.formattedPrice = formattedPrice;
        this.productId = productId;
        this.productName = productName;
        this.expectedPriceInMicros = expectedPriceInMicros;
        this.productDescription = productDescription;
        this.currencyCode = currencyCode;
    }

    @Api
    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Api
    public String getProductId() {
        return productId;
    }

    @Api
    public String getProductName() {
        return productName;
    }

    @Api
    public BigInteger getExpectedPriceInMicros() {
        return expectedPriceInMicros;
    }

    /**
     * 1,990,000 micros are 199 cents.
     */
    @Api
    public int getExpectedPriceInCents() {
        // Integer division truncates, so 1,995,000 micros give 199 cents. A null micros value
        // throws NullPointerException, and a quotient beyond int range keeps only its low 32 bits.
        return expectedPriceInMicros.divide(MICROS_PER_CENT).intValue();
    }

    @Api
    public String getProductDescription() {
        return productDescription;
    }

    @Api
    public String getCurrencyCode() {
        return currencyCode;
    }
}
