/*
 * Runs the purchase flow as an Activity. On creation it looks up the shared payment module and
 * hands itself to the module's purchase executor to start buying. It finishes at once if there is
 * no executor, a purchase is already running, starting fails, or anything throws. Results returned
 * to this Activity go to the module's actor builder, and the Activity finishes once the builder
 * reports them handled. When it is destroyed while a purchase is still in progress, it notifies
 * the executor.
 */
package com.soldelin.androidpayment.google.iabadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelin.androidpayment.IGPaymentLog;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.IGPurchaseExecutor;

public class StartMarket extends Activity {
    private IGPaymentModule paymentModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaymentModule(IGPaymentModule.getModule());

        create();
    }

    public void create() {
        try {
            IGPurchaseExecutor purchaseExecutor = getPurchaseExecutor();
            // getPurchaseExecutor returns null when the module, its actor builder or the executor
            // is missing, so all three cases end here.
            if (purchaseExecutor != null) {
                // Checked before startPurchasing, so a second launch during a running purchase
                // closes itself without touching that purchase.
                if (purchaseExecutor.isPurchaseInProgress()) {
                    IGPaymentLog.e("StartMarket.activity", "Start market activity even if a purchase is already in progress");
                    finish();
                } else if (!purchaseExecutor.startPurchasing(this)) {
                    finish();
                }
            } else {
                IGPaymentLog.e("StartMarket.activity", "Start market activity is being started without a purchase to process");
                finish();
            }
        } catch (Exception e) {
            IGPaymentLog.e("StartMarket.activity", "Start market activity exited due to a unknown reason");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleResult(requestCode, resultCode, data);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        // A result the builder does not claim goes to the default Activity handling, and this
        // Activity stays open.
        if (!paymentModule.getActorBuilder().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            IGPaymentLog.d("StartMarket.activity", "Purchase successfully handled.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        destroy();
        super.onDestroy();
    }

    /**
     * on destroy
     */
    public void destroy() {
        try {
            // Only an in-progress purchase is told about the destruction; a finished or
            // never-started one is left alone.
            if (getPurchaseExecutor() != null && getPurchaseExecutor().isPurchaseInProgress()) {
                getPurchaseExecutor().onPurchaseActivityDestroy();
            }
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public IGPurchaseExecutor getPurchaseExecutor() {
        // Walks the chain from module to actor builder to executor and returns null at the first
        // missing link instead of throwing.
        return paymentModule != null && paymentModule.getActorBuilder() != null && paymentModule.getActorBuilder().getPurchaseExecutor() != null ? paymentModule.getActorBuilder().getPurchaseExecutor() : null;
    }

    public void setPaymentModule(IGPaymentModule paymentModule) {
        this.paymentModule = paymentModule;
    }

    public IGPaymentModule getPaymentModule() {
        return paymentModule;
    }
}
