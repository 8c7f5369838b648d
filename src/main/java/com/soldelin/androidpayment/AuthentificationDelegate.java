/*
 * Receives the outcome of an Authentificator's sign-in: success, or failure with a message.
 */
package com.soldelin.androidpayment;

public interface AuthentificationDelegate {

    void didAuthentificate(Authentificator purchaseAuthentificator);

    void didFailedAuthentification(Authentificator purchaseAuthentificator, String errorMessage);
}
