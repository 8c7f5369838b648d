package com.soldelin.androidpayment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used as a type which has multiple event types and a subscriber list to notify the subscribers.
 *
 * @param <T> a type of an event.
 * @param <X> a type of the parameter passed along with an event.
 */
public class IGPaymentObservable<T, X> {

    // ------------------------------------------------------------------------------------------------------------
    // - Observer
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Observer which gets notified when an event it was added for is fired.
     *
     * @param <X> result parameter of this observer.
     */
    public interface IGPaymentObserver<T, X> {
        /**
         * Called when an event this observer was added for is fired and no filter prevented it.
         *
         * @param paymentEvent the fired event
         * @param result the parameter of the event
         */
        public void fireEvent(T paymentEvent, X result);
    }

    private ConcurrentHashMap<T, List<IGPaymentObserver>> observers;
    private ConcurrentHashMap<T, ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>>> filters;

    // ------------------------------------------------------------------------------------------------------------
    // - Constructors
    // ------------------------------------------------------------------------------------------------------------

    public IGPaymentObservable() {
        this.observers = new ConcurrentHashMap<>();
        this.filters = new ConcurrentHashMap<>();
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Observer
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Add a {@link IGPaymentObserver observer} to get informed when a specific {@link #fireEvent(Object) event}
     * is fired.
     * <p>
     * Multiple {@link IGPaymentObserver observers} can be added to a {@link #fireEvent(Object) event}.
     *
     * @param target for calling if {@link #fireEvent(Object) event} was fired.
     * @param event  for which the {@link IGPaymentObserver target} should be added.
     */
    public void addTarget(IGPaymentObserver target, T event) {
        List<IGPaymentObserver> targets = observers.get(event);
        if (targets == null) {
            targets = new ArrayList<>();
        }
        if (!targets.contains(target)) {
            targets.add(target);
        }
        observers.put(event, targets);
    }

    /**
     * Removes a {@link IGPaymentObserver observer} from a {@link #fireEvent(Object) event}.
     * The event is dropped once it has no observers left.
     *
     * @param target will be removed from list of {@link IGPaymentObservable#fireEvent(Object) event} subscriptions.
     * @param event  for which the {@link IGPaymentObserver target} should be removed.
     */
    public void removeTarget(IGPaymentObserver target, T event) {
        List<IGPaymentObserver> targets = observers.get(event);
        if (targets != null) {
            targets.remove(target);
            if (targets.size() > 0) {
                observers.put(event, targets);
            }
            else {
                observers.remove(event);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Filter
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Applies a <code>filter</code>, so that the {@link IGPaymentObserverFilter filter} is able to prevent
     * the event from reaching a certain {@link IGPaymentObserver target}.
     *
     * @param target the filter applies to.
     * @param event  the filter applies to.
     * @param filter to add.
     */
    public void addFilter(IGPaymentObserver target, T event, IGPaymentObserverFilter filter) {
        ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>> paymentfilters = filters.get(event);
        if (paymentfilters == null) {
            paymentfilters = new ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>>();
            filters.put(event, paymentfilters);
        }

        List<IGPaymentObserverFilter> filterList = paymentfilters.get(target);
        if (filterList == null) {
            filterList = new ArrayList<IGPaymentObserverFilter>();
            paymentfilters.put(target, filterList);
        }

        filterList.add(filter);
    }

    /**
     * Remove a {@link IGPaymentObserverFilter filter} of a target for an event.
     *
     * @param target the filter was applied to.
     * @param event  the filter was applied to.
     * @param filter to remove.
     */
    public void removeFilter(IGPaymentObserver target, T event,  IGPaymentObserverFilter filter) {
        ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>> paymentfilters = filters.get(event);
        if (paymentfilters != null) {
            List<IGPaymentObserverFilter> filterList = paymentfilters.get(target);
            if (filterList != null) {
                filterList.remove(filter);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Event
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Fire an event to all observers added for it, without a parameter.
     *
     * @param paymentEvent to fire
     */
    public void fireEvent(T paymentEvent) {
        this.fireEvent(paymentEvent, null);
    }

    public void fireEvent(T paymentEvent, X paymentParam) {
        Iterator<T> iterator = observers.keySet().iterator();
        while (iterator.hasNext()) {
            T event = iterator.next();
            if (event == paymentEvent) {
                // A copy, so an observer may add or remove targets while the event is delivered.
                List<IGPaymentObserver> targets = new ArrayList<>(observers.get(event));
                fireEventToAllTargets(paymentEvent, targets, paymentParam);
            }
        }
    }

    private void fireEventToAllTargets(T event, List<IGPaymentObserver> targets, X paymentParam) {
        Iterator<IGPaymentObserver> iterator = targets.iterator();
        while (iterator.hasNext()) {
            IGPaymentObserver target = iterator.next();
            if (shouldFireEvent(target, event, paymentParam)) {
                target.fireEvent(event, paymentParam);
            }
        }
    }

    public boolean shouldFireEvent(IGPaymentObserver target, T event, X paymentParam) {
        boolean shouldFireEvent = true;
        ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>> paymentfilters = this.filters.get(event);
        if (paymentfilters != null) {
            List<IGPaymentObserverFilter> filterList = paymentfilters.get(target);
            if (filterList != null) {
                Iterator<IGPaymentObserverFilter> iterator = filterList.iterator();
                while (iterator.hasNext()) {
                    IGPaymentObserverFilter filter = iterator.next();
                    if (!filter.isValid(paymentParam)) {
                        shouldFireEvent = false;
                        break;
                    }
                }
            }
        }

        return shouldFireEvent;
    }

}
