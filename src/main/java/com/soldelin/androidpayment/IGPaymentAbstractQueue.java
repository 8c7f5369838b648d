package com.soldelin.androidpayment;

import java.util.LinkedList;

/**
 * Payments wait here in the order they were added, and one executes at a time. The delegate is
 * asked to start each one when its turn comes.
 */
public class IGPaymentAbstractQueue {

    public interface IGPaymentAbstractQueueDelegate {
        void abstractQueueWantsToStartExecutionOfScheduledObject(IGPayment payment);
    }

    private final IGPaymentAbstractQueueDelegate delegate;
    private final LinkedList<IGPayment> scheduledObjects = new LinkedList<>();
    private IGPayment currentExecutingObject;

    public IGPaymentAbstractQueue(IGPaymentAbstractQueueDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Schedules the payment. It starts at once when no other payment executes.
     */
    public void addObject(IGPayment payment) {
        scheduledObjects.add(payment);
        if (currentExecutingObject == null) {
            startNextObject();
        }
    }

    public IGPayment getCurrentExecutingObject() {
        return currentExecutingObject;
    }

    /**
     * Ends the executing payment and starts the next scheduled one. With none executing nothing
     * changes.
     */
    public void finishExecutingObject() {
        if (currentExecutingObject != null) {
            currentExecutingObject = null;
            startNextObject();
        }
    }

    private void startNextObject() {
        currentExecutingObject = scheduledObjects.poll();
        if (currentExecutingObject != null) {
            delegate.abstractQueueWantsToStartExecutionOfScheduledObject(currentExecutingObject);
        }
    }
}
