// Stand-in for the old VK Android SDK VKApi: makes the local users.get and wall.post requests.
package com.vk.sdk.api;

public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static Wall wall() {
        return new Wall();
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }

    public static class Wall {
        public VKRequest post(VKParameters parameters) {
            return new VKRequest("wall.post", parameters);
        }
    }
}
