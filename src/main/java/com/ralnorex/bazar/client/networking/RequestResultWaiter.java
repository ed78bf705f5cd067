/*
 * Pairs a request code with the handler that should receive the reply to it. Both are fixed in the
 * constructor and exposed through package-private getters.
 */
package com.ralnorex.bazar.client.networking;

/**
 * Waiter for returning result to request.
 *
 */
public class RequestResultWaiter {
    protected int requestCode;
    protected IRequestResultHandler resultHandler;

    public RequestResultWaiter(int requestCode, IRequestResultHandler resultHandler) {
        this.requestCode = requestCode;
        this.resultHandler = resultHandler;
    }

    IRequestResultHandler getResultHandler() {
        return resultHandler;
    }

    int getRequestCode() {
        return requestCode;
    }
}
