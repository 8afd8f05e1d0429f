/*
 * Wraps the list given to the constructor as it is; reading both coordinates needs at least two
 * entries.
 */
package co.zalretra.hamloo.model;

import java.util.ArrayList;

/**
 * Position of one nearby courier: latitude at index 0, longitude at index 1.
 */
public class GetDriversBean {

    private ArrayList<Double> pos;

    public GetDriversBean(ArrayList<Double> pos) {
        this.pos = pos;
    }

    public ArrayList<Double> getPos() {
        return pos;
    }
}
