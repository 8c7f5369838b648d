/*
 * Runs a Google Play in-app purchase for one payment session and turns the outcome into
 * IGPurchaseExecutorError callbacks on executorDelegate. buy() either opens the StartMarket
 * activity or calls startPurchasing. startPurchasing asks the billing service for a buy intent
 * carrying a JSON payload of session id and token, then launches it with request code 10001. The
 * host must forward its activity result to handleActivityResult, which reports success or failure
 * through purchaseTaskDelegate. Config, session and executor delegate must be set before buy(),
 * and the confirmator before confirm().
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.soldelin.androidpayment.IGError;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPurchaseConfirmator;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.IGPurchaseExecutorError;
import com.soldelin.androidpayment.google.iabadapter.IGIabPurchaseTaskDelegate;
import com.soldelin.androidpayment.google.iabadapter.StartMarket;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGooglePlayPurchaseExecutor implements IGPurchaseExecutor<IGGooglePlayContext> {
    private static final String TAG = IGPurchaseExecutor.class.getSimpleName();
    private static final String TAG_SESSION_ID = "sessionId";
    private static final String TAG_TOKEN = "token";

    private IGGooglePlayContext context;
    private IGPaymentConfig config;
    private IGPurchaseExecutorDelegate executorDelegate;
    private IGPurchaseConfirmator purchaseConfirmator;

    private IGPaymentSession paymentSession;
    private boolean purchaseInProgress = false;
    private Activity purchaseActivity;
    /**
     * Matches the text handleActivityResult builds for RESULT_CANCELED when the billing response
     * is 1, so only that exact case maps to UserCancelled.
     */
    private static final String USER_CANCELLED_ERROR_MSG = "Purchase canceled - Response: 1";

    /**
     * Single funnel for purchase outcomes: startPurchasing and handleActivityResult both report
     * here, and getPurchaseTaskDelegate hands out this same instance, so every failure string goes
     * through one mapping before reaching executorDelegate.
     */
    private IGIabPurchaseTaskDelegate purchaseTaskDelegate = new IGIabPurchaseTaskDelegate() {
        @Override
        public void purchaseTaskDidFinishPurchaseWithReceiptData(String originalJSON, String signature) {
            executorDelegate.purchaseExecutorDidFinishPurchaseWithReceiptData(originalJSON, signature);
        }

        @Override
        public void purchaseTaskDidFailWithError(String error) {
            // Any message not matched below stays Unknown; e.g. "Purchase canceled - Response: 0"
            // differs from the cancelled constant and is reported as Unknown, while the same text
            // ending in 1 becomes UserCancelled.
            IGPurchaseExecutorError executorError = IGPurchaseExecutorError.IGPurchaseExecutorErrorUnknown;

            if (error.equals(USER_CANCELLED_ERROR_MSG)) {
                executorError = IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled;
            } else if (error.equals(IGGooglePlayHelper.getResponseDesc(7))) {
                executorError = IGPurchaseExecutorError.IGPurchaseExecutorErrorItemAlreadyOwned;
            }

            // The raw message is kept as the reason, so the delegate still sees the billing text
            // even when the category is Unknown.
            IGError<String, Object> reason = new IGError<>(error);
            IGError<IGPurchaseExecutorError, String> errorObject =
                    new IGError<>(executorError, reason);
            executorDelegate.purchaseExecutorDidFailWithError(errorObject);
        }
    };

    public IGGooglePlayPurchaseExecutor() {
    }

    public IGGooglePlayPurchaseExecutor(IGGooglePlayContext context) {
        this();
        this.context = context;
    }

    @Override
    public IGGooglePlayPurchaseExecutor createCopyWith(IGGooglePlayContext context) {
        return new IGGooglePlayPurchaseExecutor(context);
    }

    @Override
    public boolean isPurchaseInProgress() {
        return purchaseInProgress;
    }

    @Override
    public void buy() {
        IGPaymentLog.i(TAG, "buy()");

        // Requires setPaymentConfig to have been called first.
        if(config.isUsingStartMarketActivity()) {
            startMarketActivity();
        } else {
            startPurchasing(context.getActivity());
        }
    }

    @Override
    public boolean startPurchasing(Activity activity) {
        IGPaymentLog.i(TAG, "IabAdapter launchPurchaseFlow: ");

        try {
            // Fails fast through the same delegate mapping, so callers see one error path whether
            // the failure is local or comes from the billing call.
            if (!context.getServiceConnection().isConnected()) {
                IGPaymentLog.i(TAG, "Can not start purchasing due to: " + IGGooglePlayHelper.getResponseDesc(2));
                purchaseTaskDelegate.purchaseTaskDidFailWithError(IGGooglePlayHelper.getResponseDesc(2));
                return false;
            }

            // Asks billing API version 3 for an "inapp" buy intent for the session's product; the
            // developer payload from generateExtraData ties the purchase to this session.
            Bundle buyIntentBundle = ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService().getBuyIntent(3, activity.getPackageName(),
                    paymentSession.getProductIdentifier().toString(), "inapp", generateExtraData());

            int responseCode = IGGooglePlayHelper.getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));

            // Any nonzero code aborts before an activity is started, leaving purchaseInProgress
            // and purchaseActivity unchanged.
            if (responseCode != 0) {
                IGPaymentLog.i(TAG, "IabAdapter purchase response != null: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                purchaseTaskDelegate.purchaseTaskDidFailWithError(IGGooglePlayHelper.getResponseDesc(responseCode));
                return false;
            }

            // Remembered only once a buy intent was granted, so cancelPurchase finishes this
            // activity and nothing earlier.
            purchaseActivity = activity;

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 10001 is the value handleActivityResult checks; changing one without
            // the other would leave results unhandled.
            activity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(), 10001,
                    new Intent(), 0, 0, 0);

            IGPaymentLog.i(TAG, "started intent sender ");
            // Set only after the intent sender launched; both exception paths below fall through
            // to return false without setting it.
            purchaseInProgress = true;
            return true;
        } catch (RemoteException e) {
            IGPaymentLog.i(TAG, "Purchase task exception: " + e.toString());
            purchaseTaskDelegate.purchaseTaskDidFailWithError(e.toString());
        } catch (IntentSender.SendIntentException e) {
            IGPaymentLog.i(TAG, "Purchase task exception: " + e.toString());
            purchaseTaskDelegate.purchaseTaskDidFailWithError(e.toString());
        }
        return false;
    }

    @Override
    public void onPurchaseActivityDestroy() {
        // Reports the destroyed purchase activity as a user cancellation with no reason attached,
        // unlike failures routed through purchaseTaskDelegate.
        purchaseInProgress = false;
        IGError<IGPurchaseExecutorError, String> error = new IGError<>(IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled);
        executorDelegate.purchaseExecutorDidFailWithError(error);
    }

    public void startMarketActivity() {
        Intent startMarket = new Intent(context.getActivity(), StartMarket.class);
        context.getActivity().startActivity(startMarket);
    }

    @Override
    public void cancelPurchase() {
        purchaseInProgress = false;
        // purchaseActivity is null if no buy intent was ever launched; then only the flag is
        // cleared and the cancellation is still reported.
        if (purchaseActivity != null) {
            purchaseActivity.finish();
        }
        IGError<IGPurchaseExecutorError, String> error = new IGError<>(IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled);
        executorDelegate.purchaseExecutorDidFailWithError(error);
    }

    @Override
    public void setExecutorDelegate(IGPurchaseExecutorDelegate executorDelegate) {
        this.executorDelegate = executorDelegate;
    }

    @Override
    public void setPurchaseConfirmator(IGPurchaseConfirmator purchaseConfirmator) {
        this.purchaseConfirmator = purchaseConfirmator;
    }

    /**
     * Builds the developer payload, e.g. {"sessionId":"s1","token":"t1"}; on JSONException the
     * error is logged and whatever was already added is still returned, at worst "{}".
     */
    private String generateExtraData() {
        JSONObject developerPayload = new JSONObject();
        try {
            developerPayload.put(TAG_SESSION_ID, paymentSession.getSessionId());
            developerPayload.put(TAG_TOKEN, paymentSession.getToken());
        } catch (JSONException e) {
            IGPaymentLog.e(TAG, "generateExtraData()", e);

        }
        return developerPayload.toString();
    }

    @Override
    public void confirm() {
        // The receipt must be set before confirm() runs, and purchaseConfirmator and
        // paymentSession must both already be assigned.
        purchaseConfirmator.setReceipt(paymentSession.getReceiptAsJSON());
        purchaseConfirmator.confirm();
    }

    @Override
    public void setPaymentSession(IGPaymentSession paymentSession) {
        this.paymentSession = paymentSession;
    }

    @Override
    public void setPaymentConfig(IGPaymentConfig config) {
        this.config = config;
    }

    public IGIabPurchaseTaskDelegate getPurchaseTaskDelegate() {
        return purchaseTaskDelegate;
    }

    /**
     * Returns true for request code 10001 whatever the outcome, failures included, and false for
     * any other request so the caller can pass it on.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        IGPaymentLog.i(TAG, "handleActivityResult()");
        boolean handled = false;

        if (requestCode == 10001) {
            handled = true;
            if (data == null && purchaseTaskDelegate != null) {
                purchaseTaskDelegate.purchaseTaskDidFailWithError("Null data in IAB activity result.");
            } else {
                int responseCode = IGGooglePlayHelper.getResponseCode(data.getExtras().get("RESPONSE_CODE"));

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Success needs both RESULT_OK and billing code 0; RESULT_OK with another code,
                // RESULT_CANCELED, and any other result code each send a distinct failure message.
                if (resultCode == Activity.RESULT_OK && responseCode == 0) {

                    // A success without both receipt parts is reported as a failure and returns at
                    // once, so the logging and flag reset below are skipped.
                    if ((purchaseData == null || dataSignature == null) && purchaseTaskDelegate != null) {
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("IAB returned null purchaseData or dataSignature");
                        return true;
                    }

                    if (purchaseTaskDelegate != null) {
                        purchaseTaskDelegate.purchaseTaskDidFinishPurchaseWithReceiptData(purchaseData, dataSignature);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (purchaseTaskDelegate != null) {
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("Result code was OK but in-app billing response was not OK: " + responseCode);
                    }
                } else  if (resultCode == Activity.RESULT_CANCELED) {
                    if (purchaseTaskDelegate != null) {
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("Purchase canceled - Response: " + responseCode);
                    }
                } else {
                    if (purchaseTaskDelegate != null) {
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("Purchase failed. Unknown purchase response. Result code: " + resultCode);
                    }
                }

                // Logging only, done after the delegate has been told; codes in neither helper set
                // produce no log line.
                if (IGGooglePlayHelper.BILLING_ERRORS.contains(responseCode)) {
                    IGPaymentLog.e(TAG, "Purchase failed with response: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                } else if (IGGooglePlayHelper.BILLING_WARNINGS.contains(responseCode)) {
                    IGPaymentLog.i(TAG, "Purchase failed with response: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                }

                // Cleared for every outcome that reaches this point, success or failure.
                purchaseInProgress = false;
            }
        }
        return handled;
    }
}
