/*
 * Carries the activity and billing service connection that Google Play actors are built with. The
 * activity is fixed at construction, while the connection can be replaced.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;

import com.soldelin.androidpayment.IGServiceConnection;
import com.soldelin.androidpayment.IGServiceConnectionContext;

/**
 * The Google Play context: the activity and the connection to the billing service.
 */
public class IGGooglePlayContext implements IGServiceConnectionContext {

    private final Activity activity;
    /**
     * Not final, so after setServiceConnection every holder of this context gets the new
     * connection from its next getServiceConnection call.
     */
    private IGServiceConnection serviceConnection;
    /**
     * mode stays 0 and mockGame stays null until their setters are called.
     */
    private int mode;
    private String mockGame;

    public IGGooglePlayContext(Activity activity, IGServiceConnection serviceConnection) {
        this.activity = activity;
        this.serviceConnection = serviceConnection;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public IGServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    @Override
    public void setServiceConnection(IGServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setMockGame(String mockGame) {
        this.mockGame = mockGame;
    }
}
