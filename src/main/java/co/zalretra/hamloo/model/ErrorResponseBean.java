/*
 * Holds the list read from the reply's errors key, one string per message; there is no setter.
 */
package co.zalretra.hamloo.model;

import java.util.ArrayList;

/**
 * Body of a failed call: the server's messages, each shown as its own toast.
 */
public class ErrorResponseBean {

    private ArrayList<String> errors;

    public ArrayList<String> getErrors() {
        return errors;
    }
}
