/*
 * Receives either the valid product ids a product request task found or its error message.
 */
package com.soldelin.androidpayment.google.iabadapter;

import java.util.List;

public interface IGIabProductRequestTaskDelegate {

    void productRequestTaskDelegateDidRetrieveValidProducts(List<String> productIdsList);

    void productRequestTaskDelegateDidFailWithError(String error);
}
