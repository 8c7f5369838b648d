package com.soldelin.androidpayment;

import java.util.List;

/**
 * Fetches the purchases that were paid at the store but not finished.
 */
public interface IGRestorePaymentsExecutor<O extends IGContext> {

    interface IGRestorePaymentsExecutorDelegate {
        void restorePaymentsExecutorDidFailWithError(String error);

        void restorePaymentsExecutorWantsToAddPayment(List<IGRestorablePayment> openPurchases);
    }

    IGRestorePaymentsExecutor<O> createCopyWith(O context);

    void setRestorePaymentsExecutorDelegate(IGRestorePaymentsExecutorDelegate delegate);

    void fetchPendingTransactions();
}
