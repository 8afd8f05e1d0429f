/*
 * Holds the profile fields read from JSON; credit is the only one that code can change afterwards,
 * through setCredit.
 */
package co.zalretra.hamloo.model;

/**
 * The signed-in user's profile. Gson reads it from the server and also stores it under PREF_USER.
 */
public class UserBean {

    private String first_name;
    private String last_name;
    private String email;
    private String mobile;
    /**
     * Whole tomans.
     */
    private int credit;

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public int getCredit() {
        return credit;
    }

    /**
     * Changes only this object in memory; nothing in this class writes the profile back to
     * storage.
     */
    public void setCredit(int credit) {
        this.credit = credit;
    }
}
