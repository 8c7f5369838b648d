package com.soldelin.unity.nativeruntimecore;

/**
 * Implemented by the Unity side: gets each event it was added for, by id, with its parameter.
 */
public interface NativeObserver {

    void fireEvent(int event, Object param);
}
