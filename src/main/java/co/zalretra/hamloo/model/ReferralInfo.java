/*
 * Holds a referral summary read from JSON. Gson fills each field from the key named in its
 * SerializedName annotation, and the getters expose the values read-only because no setter exists.
 */
package co.zalretra.hamloo.model;

import com.google.gson.annotations.SerializedName;

public class ReferralInfo {


    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("total")
    private int total;
    @SerializedName("used")
    private int used;
    @SerializedName("income")
    private int income;
    @SerializedName("message")
    private String message;


    /**
     * Stores all five values exactly as given, with no checks on the counts or strings.
     */
    public ReferralInfo(String referralCode, int total, int used, int income, String message) {
        this.referralCode = referralCode;
        this.total = total;
        this.used = used;
        this.income = income;
        this.message = message;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public int getTotal() {
        return total;
    }

    public int getUsed() {
        return used;
    }

    public int getIncome() {
        return income;
    }

    public String getMessage() {
        return message;
    }
}
