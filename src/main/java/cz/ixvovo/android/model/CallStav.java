/*
 * Adds the numeric Stav value to the Status inherited from CallRoot.
 */
package cz.ixvovo.android.model;

/**
 * Reply of the odometer and tank requests: Status 0 means Stav holds the value.
 */
public class CallStav extends CallRoot {
    public double Stav;
}
