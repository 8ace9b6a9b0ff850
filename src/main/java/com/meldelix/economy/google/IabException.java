package com.meldelix.economy.google;

/**
 * Thrown by the synchronous billing operations; carries the failed IabResult.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
