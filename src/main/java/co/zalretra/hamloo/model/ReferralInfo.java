package co.zalretra.hamloo.model;

import com.google.gson.a.c;

/**
 * All fields are set only by the constructor and there are no setters, so updated counts or a new
 * code need a new instance.
 */
public class ReferralInfo {


    @c(a = "referral_code")
    private String referralCode;
    @c(a = "total")
    private int total;
    @c(a = "used")
    private int used;
    @c(a = "income")
    private int income;
    @c(a = "message")
    private String message;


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
