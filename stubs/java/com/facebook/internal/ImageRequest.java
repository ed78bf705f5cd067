// Stand-in for the Facebook Android SDK 3.x internal.ImageRequest: builds a profile picture address, loads nothing.
package com.facebook.internal;

import java.net.URI;
import java.net.URISyntaxException;

public class ImageRequest {
    public static URI getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
        return new URI("https://graph.facebook.com/" + userId + "/picture?width=" + width + "&height=" + height);
    }
}
