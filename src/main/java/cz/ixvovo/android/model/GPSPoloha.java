/*
 * Plain fields; MapUtils builds these from stored rows through PolohyMeta.make.
 */
package cz.ixvovo.android.model;

/**
 * One GPS point of a track.
 */
public class GPSPoloha {
    public double WGSDelka;
    public double WGSSirka;
    public int Rychlost;
    public int Vyska;
    public String Datum;
}
