// Stand-in for the odkl API library's model.User: an Odnoklassniki profile.
package com.github.mastersobg.odkl.model;

public class User {
    private final String uid;
    private final String firstname;
    private final String lastname;
    private final String profilePicture128x128;

    public User(String uid, String firstname, String lastname, String profilePicture128x128) {
        this.uid = uid;
        this.firstname = firstname;
        this.lastname = lastname;
        this.profilePicture128x128 = profilePicture128x128;
    }

    public String getUid() {
        return uid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastame() {
        return lastname;
    }

    public String getProfilePicture128x128() {
        return profilePicture128x128;
    }
}
