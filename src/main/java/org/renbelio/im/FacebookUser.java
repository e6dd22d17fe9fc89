package org.renbelio.im;

import com.restfb.types.User;

/**
 * A Facebook user as fetched from the Graph API, with the URL of the user's picture.
 */
public class FacebookUser {

    private User user;
    private String photoURL;

    public void setUser(User user) {
        this.user = user;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }
}
