package com.soldelin.androidpayment;

import android.app.Activity;

/**
 * Signs the user in at the store. Google Play needs no sign-in of the library's own, so
 * authenticate() reports success at once.
 */
public class Authentificator {

    private Activity activity;
    private AuthentificationDelegate delegate;

    public Authentificator() {
    }

    public Authentificator(Activity activity, AuthentificationDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    public Authentificator createCopyWith(Activity activity, AuthentificationDelegate delegate) {
        return new Authentificator(activity, delegate);
    }

    public void authenticate() {
        delegate.didAuthentificate(this);
    }
}
