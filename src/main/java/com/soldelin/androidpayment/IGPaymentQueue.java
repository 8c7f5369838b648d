/*
 * Runs payments one at a time through an IGPaymentAbstractQueue and reports each step to observers
 * registered per IGPaymentEvent. When the abstract queue starts a plain payment, a new server
 * session is created and IGPaymentEventTracked fires; the caller must then call continuePayment to
 * start the purchase. A restorable payment instead fetches its existing session and starts
 * purchasing at once. Every callback looks up "the current payment" through
 * getCurrentExecutingObject, so it relies on the abstract queue still pointing at the payment that
 * started the work. requestPendingPayments fills pendingPayments with unfinished transactions,
 * which the caller can re-queue with addPayment or drop with cancelPayment.
 */
package com.soldelin.androidpayment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the delegate for the abstract queue, the session creator, the session request, the
 * purchase transaction and the restore executor, so every asynchronous result comes back through
 * the overrides below.
 */
public class IGPaymentQueue implements IGPaymentAbstractQueue.IGPaymentAbstractQueueDelegate,
        IGPaymentSessionCreator.IGPaymentSessionCreatorDelegate, IGPurchaseTransaction.IGPurchaseTransactionDelegate,
        IGRestorePaymentsExecutor.IGRestorePaymentsExecutorDelegate,
        IGPaymentSessionRequest.IGSessionRequestDelegate {

    private final static String TAG = IGPaymentQueue.class.getSimpleName();

    /**
     * IGPaymentQueuePendingPaymentsFound is fired without a payment (the parameter is null); the
     * other events carry the payment they concern.
     */
    public static enum IGPaymentEvent {
        IGPaymentEventFailed, IGPaymentEventPurchased, IGPaymentEventFinished, IGPaymentQueuePendingPaymentsFound, IGPaymentEventTracked
    }

    /**
     * Stored as the error code on the payment's error, with the underlying cause kept as the
     * error's reason.
     */
    public static enum IGPaymentQueueError {
        IGPaymentQueuePaymentUnknownError, IGPaymentQueuePaymentSessionRequestFailed, IGPaymentQueuePaymentSessionCreationError
    }

    private IGPaymentActorBuilder paymentActorBuilder;

    private IGPaymentAbstractQueue paymentQueue;

    /**
     * Replaced by a new list on each requestPendingPayments call, so a list obtained earlier from
     * getPendingPayments no longer receives results.
     */
    private List<IGRestorablePayment> pendingPayments;
    
    /**
     * Set only when a purchase starts (continuePayment or
     * sessionRequestDidRetrievePaymentSession); finishPayment and the user-cancel branch read it,
     * so they need a purchase to have been started.
     */
    private IGPurchaseTransaction executingTransaction;

    private IGPaymentObservable<IGPaymentEvent, IGPayment> paymentObservables;
    
    public IGPaymentQueue(IGPaymentActorBuilder builder){
        this.paymentActorBuilder = builder;
        this.pendingPayments = new ArrayList<>();
        this.paymentObservables = new IGPaymentObservable<IGPaymentQueue.IGPaymentEvent, IGPayment>();
        this.paymentQueue = new IGPaymentAbstractQueue(this);
    }

    /**
     * Add Payment to the queue
     * 
     * @param payment payment to add to the queue
     */
    public void addPayment(IGPayment payment){
        IGPaymentLog.i(TAG, "addPayment()");
        
        payment.validatePayment();

        // A pending payment that is re-added is taken off the pending list, so it is not offered
        // again while it runs.
        if (getPendingPayments().contains(payment)) {
            getPendingPayments().remove(payment);
        }
        
        // The payment does not start here; it starts when the abstract queue calls
        // abstractQueueWantsToStartExecutionOfScheduledObject for it.
        paymentQueue.addObject(payment);
    }
    
    public void continuePayment (IGPayment payment) {
        IGPayment currentPayment = paymentQueue.getCurrentExecutingObject();
        // Compared by reference, so an equal but distinct payment object is rejected.
        if(payment != currentPayment){
            throw new IllegalArgumentException("The payment provided is not the current executing one");
        }
        
        // The session is attached in sessionCreatorDidCreatePaymentSession just before
        // IGPaymentEventTracked fires, so calling this earlier fails here.
        if(payment.getPaymentSession() == null){
            throw new IllegalArgumentException("The payment provided does not contain a paymentSession. Wait until IGPaymentEventTracked has been fired.");
        }

        // The transaction reports back through the purchaseTransactionDid* callbacks below.
        executingTransaction = paymentActorBuilder.buildPurchaseTransaction(this, currentPayment.getPaymentSession());
        executingTransaction.purchase();
    }
    
    public void addTarget(IGPaymentObservable.IGPaymentObserver target, IGPaymentEvent event){
        paymentObservables.addTarget(target, event);
    }
    
    public void removeTarget(IGPaymentObservable.IGPaymentObserver target, IGPaymentEvent event){
        paymentObservables.removeTarget(target, event);
    }
    
    protected void fireEvent(IGPaymentEvent event){
        paymentObservables.fireEvent(event, null);
    }
    
    protected void fireEvent(IGPaymentEvent event, IGPayment parameter){
        paymentObservables.fireEvent(event, parameter);
    }
    
    /**
     * Requests the payments that were not finished
     * 
     * Fires IGPaymentEvent.IGPaymentQueuePendingPaymentsFound
     */
    public void requestPendingPayments() {

        // Cleared before the fetch so that a failed fetch leaves an empty list and a successful
        // one holds only the newly found purchases.
        pendingPayments = new ArrayList<IGRestorablePayment>();
        
        IGRestorePaymentsExecutor restorePaymentsExecutor = paymentActorBuilder.buildRestorePaymentsExecutor();
        restorePaymentsExecutor.setRestorePaymentsExecutorDelegate(this);
        restorePaymentsExecutor.fetchPendingTransactions();
    }

    @Override
    public void abstractQueueWantsToStartExecutionOfScheduledObject(IGPayment payment) {
        IGPaymentLog.d(TAG, "abstractQueueWantsToStartExecutionOfScheduledObject()");
        // Restorable payments already have a server session to look up; all other payments need a
        // new one created.
        if (payment instanceof IGRestorablePayment) {
            restoreTransactionWithRestoreablePayment((IGRestorablePayment) payment);
        } else {
            createNewTransactionWithPayment(payment);
        }
    }

    private void createNewTransactionWithPayment(IGPayment payment) {
        IGPaymentLog.d(TAG, "createNewTransactionWithPayment()");
        
        IGPaymentSessionCreator paymentSessionCreator = paymentActorBuilder
                .buildPaymentSessionCreator(this, payment);
        paymentSessionCreator.requestSession();
    }

    private void restoreTransactionWithRestoreablePayment(IGRestorablePayment restorablePayment) {
        IGPaymentSessionRequest sessionRequest = paymentActorBuilder.buildPaymentSessionRequest(this,
                restorablePayment);
        sessionRequest.requestSession();
    }

    @Override
    public void sessionCreatorDidCreatePaymentSession(IGPaymentSession paymentSession) {
        // Attaching the session here is what lets continuePayment pass its null check later.
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        
        payment.setPaymentSession(paymentSession);
        fireEvent(IGPaymentEvent.IGPaymentEventTracked, payment);
    }

    @Override
    public void sessionCreatorDidFailCreatingSessionWithError(String error) {
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        
        IGError<String,Object> reason = new IGError<String,Object>(error);
        // The raw error string becomes the reason inside a queue-level
        // IGPaymentQueuePaymentSessionCreationError.
        IGError<IGPaymentQueueError,String> errorObj = new IGError<IGPaymentQueueError,String>(IGPaymentQueueError.IGPaymentQueuePaymentSessionCreationError, reason);
        payment.setError(errorObj);
        
        // Logs the error and fires IGPaymentEventFailed with the payment, which now carries
        // errorObj.
        notifyError(error, payment);
        
        // Finishing here lets the queue move on to the next scheduled payment after a
        // session-creation failure, unless an observer already finished it.
        if (paymentQueue.getCurrentExecutingObject() == payment) {
            paymentQueue.finishExecutingObject();
        }
    }

    @Override
    public void sessionRequestDidRetrievePaymentSession(IGPaymentSession paymentSession,
            IGRestorablePayment restorablePayment) {
        restorablePayment.setPaymentSession(paymentSession);
        // The restored receipt and signature are copied onto the session before purchasing, so the
        // transaction built from this session can use them.
        paymentSession.setReceiptAndSignature(restorablePayment.getReceiptAsJSON(),
                restorablePayment.getSignature());

        this.executingTransaction = paymentActorBuilder.buildPurchaseTransaction(this,paymentSession);
        this.executingTransaction.purchase();
    }

    @Override
    public void sessionRequestDidFailRetrievingSessionWithError(
            IGError<IGPaymentSessionCreator.SessionCreationError, String> error) {
        IGPayment payment = paymentQueue.getCurrentExecutingObject();

        // The session-request error is kept whole as the reason of an
        // IGPaymentQueuePaymentSessionRequestFailed error.
        IGError<IGPaymentQueueError,IGError> requestFailedError = new IGError<IGPaymentQueueError,IGError>(IGPaymentQueueError.IGPaymentQueuePaymentSessionRequestFailed, error);
        payment.setError(requestFailedError);

        fireEvent(IGPaymentEvent.IGPaymentEventFailed, payment);

        // Unless an observer already finished it, the failed payment is finished here so the
        // queue moves on to the next scheduled payment.
        if (paymentQueue.getCurrentExecutingObject() == payment) {
            paymentQueue.finishExecutingObject();
        }
    }

    @Override
    public void purchaseTransactionDidValidate(IGPurchaseTransaction transaction) {
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        
        // Purchased does not advance the queue; the payment stays current until
        // purchaseTransactionDidFinish.
        fireEvent(IGPaymentEvent.IGPaymentEventPurchased, payment);
    }

    @Override
    public void purchaseTransactionDidFinish(IGPurchaseTransaction purchaseTransaction) {
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        
        // The event fires before finishExecutingObject, so observers still see this payment as
        // current while handling it.
        fireEvent(IGPaymentEvent.IGPaymentEventFinished, payment);
        
        paymentQueue.finishExecutingObject();
    }

    @Override
    public void purchaseTransactionDidFailWithError(IGError<IGPurchaseTransactionError, Object> error) {
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        
        // Unlike the session failure callbacks, this one does not finish the executing object, so
        // the failed payment remains current.
        payment.setError(error);
        fireEvent(IGPaymentEvent.IGPaymentEventFailed, payment);

        // Only a failed purchase whose reason is a user cancellation also cancels the server
        // session; other failures leave the session as it is.
        if (error.getErrorCode() != null
                && error.getErrorCode() == IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed) {
            if (error.getFailureReason() != null && error.getFailureReason().getErrorCode() == IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled) {
                // Uses the session held by the executing transaction rather than the one on the
                // payment.
                IGPaymentSessionCancelRequest cancelRequest = paymentActorBuilder.buildPaymentSessionCancelRequestWith(this.executingTransaction.getPaymentSession());
                cancelRequest.cancel();
            }
        }
    }

    public void finishPayment(IGPayment payment) throws Exception {
        finishPayment(payment, true);
    }
    
    public void finishPayment(IGPayment payment, boolean confirm) throws Exception {
        // Throws a checked Exception when the payment is not the current one.
        if(payment != paymentQueue.getCurrentExecutingObject()){
            throw new Exception("Only the current payment can be finished");
        }
        // With confirm true the transaction is asked to confirm the purchase; with false the
        // payment is finished at once, firing IGPaymentEventFinished and advancing the queue
        // without confirming.
        if(confirm){
            this.executingTransaction.confirm();
        } else {
            this.purchaseTransactionDidFinish(this.executingTransaction);
        }
    }

    public void cancelPayment(IGPayment payment) {
        // A restorable payment's purchase is confirmed from its receipt so it is settled; other
        // payments are only taken off the pending list, and the abstract queue is not touched.
        if (payment instanceof IGRestorablePayment) {
            IGRestorablePayment restorablePayment = (IGRestorablePayment) payment;
            IGPurchaseConfirmator purchaseConfirmator = paymentActorBuilder.buildPurchaseConfirmator(restorablePayment.getReceiptAsJSON());
            purchaseConfirmator.confirm();
        }

        getPendingPayments().remove(payment);
    }

    @Override
    public void restorePaymentsExecutorDidFailWithError(String error) {
        IGPaymentLog.i(TAG, "restorePaymentsExecutorDidFailWithError: " + error);
        // A failed fetch still fires IGPaymentQueuePendingPaymentsFound, so observers get a single
        // signal either way and find the list empty.
        fireEvent(IGPaymentEvent.IGPaymentQueuePendingPaymentsFound);
    }

    @Override
    public void restorePaymentsExecutorWantsToAddPayment(List<IGRestorablePayment> openPurchases) {
        // Appends rather than replaces, so several calls after one requestPendingPayments add up
        // in the same list.
        pendingPayments.addAll(openPurchases);
        fireEvent(IGPaymentEvent.IGPaymentQueuePendingPaymentsFound);
    }

    private void notifyError(String underlyingError, IGPayment requestedPayment) {
        IGPaymentLog.e(TAG, "Error communicating with payment system: " + underlyingError);
        fireEvent(IGPaymentEvent.IGPaymentEventFailed, requestedPayment);
    }

    /**
     * Returns the live list, which addPayment, cancelPayment and the restore callbacks change in
     * place.
     */
    public List<IGRestorablePayment> getPendingPayments() {
        return pendingPayments;
    }

}
