// Stand-in for the old VK Android SDK VKError: the error a local request answers with.
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
    public String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError " + errorCode + ": " + errorMessage;
    }
}
