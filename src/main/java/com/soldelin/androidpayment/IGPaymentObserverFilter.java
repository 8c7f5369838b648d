package com.soldelin.androidpayment;

/**
 * Decides whether an event with the given parameter may reach an observer.
 */
public interface IGPaymentObserverFilter {

    boolean isValid(Object param);
}
