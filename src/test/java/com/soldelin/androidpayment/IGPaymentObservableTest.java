/*
 * Checks IGPaymentObservable on its own: targets that are registered per event and added more than
 * once, filters that hold back an event from a single observer, removal of targets and filters,
 * and an observer that removes itself while an event is being delivered.
 */
package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class IGPaymentObservableTest {

    @Test
    public void filtersKeepAnEventFromTheirObserverOnly() {
        IGPaymentObservable<String, Integer> observable = new IGPaymentObservable<>();
        List<String> seen = new ArrayList<>();
        IGPaymentObservable.IGPaymentObserver<String, Integer> even = (event, param) -> seen.add("even " + event + " " + param);
        IGPaymentObservable.IGPaymentObserver<String, Integer> all = (event, param) -> seen.add("all " + event + " " + param);
        IGPaymentObserverFilter evenOnly = param -> ((Integer) param) % 2 == 0;
        observable.addTarget(even, "paid");
        observable.addTarget(all, "paid");
        // The second add of the same target for the same event has no effect, so "all" is called
        // once per event.
        observable.addTarget(all, "paid");
        // The filter applies only to even on "paid": it passes a value when it returns true, so 1
        // is held back and 2 gets through.
        observable.addFilter(even, "paid", evenOnly);

        observable.fireEvent("paid", 1);
        observable.fireEvent("paid", 2);
        // No target is registered for "other", so nothing is recorded.
        observable.fireEvent("other", 2);
        assertEquals(List.of("all paid 1", "even paid 2", "all paid 2"), seen);

        seen.clear();
        observable.removeFilter(even, "paid", evenOnly);
        // One removal takes the target out, even though it was added twice.
        observable.removeTarget(all, "paid");
        observable.fireEvent("paid", 3);
        observable.removeTarget(even, "paid");
        observable.fireEvent("paid", 4);
        assertEquals(List.of("even paid 3"), seen);

        // An observer that leaves while the event is delivered does not stop the others.
        seen.clear();
        // This observer removes itself on the first delivery, so it receives 5 only, while "all"
        // still receives both 5 and 6.
        observable.addTarget(new IGPaymentObservable.IGPaymentObserver<String, Integer>() {
            @Override
            public void fireEvent(String event, Integer param) {
                observable.removeTarget(this, event);
            }
        }, "paid");
        observable.addTarget(all, "paid");
        observable.fireEvent("paid", 5);
        observable.fireEvent("paid", 6);
        assertEquals(List.of("all paid 5", "all paid 6"), seen);
    }
}
