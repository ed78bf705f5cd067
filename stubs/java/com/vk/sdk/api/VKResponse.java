// Stand-in for the old VK Android SDK VKResponse: the local answer of a request.
package com.vk.sdk.api;

public class VKResponse {
    public Object parsedModel;

    VKResponse(Object parsedModel) {
        this.parsedModel = parsedModel;
    }
}
