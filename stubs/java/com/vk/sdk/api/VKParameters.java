// Stand-in for the old VK Android SDK VKParameters: the named parameters of a request.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
    /**
     * Takes keys and values in turn: key, value, key, value...
     */
    public static VKParameters from(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("VKParameters.from needs pairs of key and value");
        }
        VKParameters parameters = new VKParameters();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return parameters;
    }
}
