// A stand-in for the VK ID SDK's com.vk.id.AccessToken, because no registry here serves the VK ID
// SDK: the token and user that VKID.authorize signs in.
package com.vk.id;

public final class AccessToken {

    private final String token;
    private final long userID;
    private final UserData userData;

    AccessToken(String token, long userID, UserData userData) {
        this.token = token;
        this.userID = userID;
        this.userData = userData;
    }

    public String getToken() {
        return token;
    }

    public long getUserID() {
        return userID;
    }

    public UserData getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "AccessToken(userID=" + userID + ")";
    }

    /** The signed-in user's name and email. */
    public static final class UserData {
        private final String firstName;
        private final String lastName;
        private final String email;

        UserData(String firstName, String lastName, String email) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }
    }
}
