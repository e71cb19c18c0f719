package com.talvario.drivewell.model.types;

/**
 * The link and picture to share when inviting Facebook friends.
 */
public class FriendFacebookText extends AppServerResponse {
    public String link;
    public String picture;

    @Override
    public String toString() {
        return "FriendFacebookText{link='" + link + "', picture='" + picture + "'} " + super.toString();
    }
}
