/*
 * Observers are kept per event id in a concurrent map of copy-on-write lists. Because of this,
 * adding, removing and firing can run on different threads, and can even run while an event is
 * being delivered. An observer hears only the ids it was added for.
 */
package com.soldelin.unity.nativeruntimecore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires events by id to the native observers added for that id.
 */
public class NativeObservable {

    private final Map<Integer, List<NativeObserver>> observers = new ConcurrentHashMap<>();

    public void addTarget(NativeObserver observer, int event) {
        // computeIfAbsent creates an id's list once, even when two threads add to it at the same
        // time.
        List<NativeObserver> targets = observers.computeIfAbsent(event, id -> new CopyOnWriteArrayList<>());
        if (!targets.contains(observer)) {
            targets.add(observer);
        }
    }

    /**
     * An id's list stays in the map even after its last observer is removed, and an id that was
     * never added is ignored.
     */
    public void removeTarget(NativeObserver observer, int event) {
        List<NativeObserver> targets = observers.get(event);
        if (targets != null) {
            targets.remove(observer);
        }
    }

    public void fireEvent(int event, Object param) {
        List<NativeObserver> targets = observers.get(event);
        if (targets != null) {
            // The loop runs over a snapshot, so observers added or removed during delivery take
            // effect from the next event.
            for (NativeObserver observer : targets) {
                observer.fireEvent(event, param);
            }
        }
    }
}
