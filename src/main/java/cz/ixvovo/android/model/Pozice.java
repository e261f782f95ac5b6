/*
 * Plain fields; WGSDelka and WGSSirka are doubles, and Datum and DatumGPSPlatna stay as text.
 */
package cz.ixvovo.android.model;

/**
 * Last known position of a vehicle.
 */
public class Pozice {
    public int VozidloID;
    public String Misto;
    public String Datum;
    public String DatumGPSPlatna;
    public double WGSDelka;
    public double WGSSirka;
    /** Set by the client once the position arrived from the server. */
    public boolean PoziceNactena;
}
