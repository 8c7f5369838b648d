package com.soldelin.androidpayment;

/**
 * An error code with an optional failure reason, which is itself an error.
 *
 * @param <C> type of the error code.
 * @param <R> type of the failure reason's error code.
 */
public class IGError<C, R> {

    private final C errorCode;
    private final IGError<?, ?> failureReason;

    public IGError(C errorCode) {
        this(errorCode, null);
    }

    public IGError(C errorCode, IGError<?, ?> failureReason) {
        this.errorCode = errorCode;
        this.failureReason = failureReason;
    }

    public C getErrorCode() {
        return errorCode;
    }

    public IGError<?, ?> getFailureReason() {
        return failureReason;
    }
}
