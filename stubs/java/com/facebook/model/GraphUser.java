// Stand-in for the Facebook Android SDK 3.x model.GraphUser: the profile of a signed-in account.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();
}
