/*
 * checkInstallation asks the package manager for the Play Store package and tells the delegate the
 * result. install opens that package's store page through a market URI. Both use the activity
 * passed at construction.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Checks whether the store app is installed and sends the user to its page.
 */
public class StoreInstaller {

    public interface Delegate {
        void onCheckInstallationSucceed(boolean isInstalled);

        void onCheckInstallationFailed();
    }

    private static final String TAG = StoreInstaller.class.getSimpleName();
    private static final String STORE_PACKAGE = "com.android.vending";

    private Activity activity;
    private Delegate delegate;

    public StoreInstaller() {
    }

    public StoreInstaller(Activity activity, Delegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    /**
     * Returns a new instance for the given activity and delegate and leaves the receiver
     * unchanged.
     */
    public StoreInstaller createCopyWith(Activity activity, Delegate delegate) {
        return new StoreInstaller(activity, delegate);
    }

    public void checkInstallation() {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is still a successful check, with the result false.
            installed = false;
        } catch (RuntimeException e) {
            // Any other runtime failure of the lookup counts as a failed check, not as an answer.
            IGPaymentLog.e(TAG, "checkInstallation()", e);
            delegate.onCheckInstallationFailed();
            return;
        }
        // This call sits outside the try, so an exception thrown by the delegate is not reported
        // as a failed check.
        delegate.onCheckInstallationSucceed(installed);
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STORE_PACKAGE));
        activity.startActivity(intent);
    }
}
