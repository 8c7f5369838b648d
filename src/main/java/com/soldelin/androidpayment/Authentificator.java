package com.soldelin.androidpayment;

import android.app.Activity;

/**
 * Signs the user in at the store. Google Play needs no sign-in of the library's own, so
 * authenticate() reports success at once.
 */
public class Authentificator {

    private AuthentificationDelegate delegate;

    public Authentificator() {
    }

    public Authentificator(AuthentificationDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The activity is not needed for Google Play.
     */
    public Authentificator createCopyWith(Activity activity, AuthentificationDelegate delegate) {
        return new Authentificator(delegate);
    }

    public void authenticate() {
        delegate.didAuthentificate(this);
    }
}
