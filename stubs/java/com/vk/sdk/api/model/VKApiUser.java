// Stand-in for the old VK Android SDK model.VKApiUser: a user's profile as users.get answers it.
package com.vk.sdk.api.model;

public class VKApiUser {
    public int id;
    public String first_name;
    public String last_name;
    public String photo_200;
}
