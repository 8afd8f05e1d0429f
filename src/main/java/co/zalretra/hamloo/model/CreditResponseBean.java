/*
 * Holds one int read from the reply's credit key; there is no setter.
 */
package co.zalretra.hamloo.model;

/**
 * The user's current credit, in whole tomans.
 */
public class CreditResponseBean {

    private int credit;

    public int getCredit() {
        return credit;
    }
}
