/*
 * Holds one timed value, Datum as text and Hodnota as a number.
 */
package cz.ixvovo.android.model;

/**
 * One sampled value of a track (RPM, tank).
 */
public class Bod {
    public String Datum;
    public double Hodnota;
}
