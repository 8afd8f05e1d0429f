/*
 * Holds the token string and a nested UserBean; only deserialization fills them.
 */
package co.zalretra.hamloo.model;

/**
 * Reply of login and of account verification: the bearer token and the user's profile.
 */
public class LoginResponseBean {

    private String token;
    private UserBean user;

    public String getToken() {
        return token;
    }

    public UserBean getUser() {
        return user;
    }
}
