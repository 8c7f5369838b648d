package com.soldelin.androidpayment;

/**
 * The context handed to the actors a builder creates. It stores the mode and mock game that the
 * purchase controller sets.
 */
public interface IGContext {

    void setMode(int mode);

    void setMockGame(String mockGame);
}
