/*
 * Plain public fields filled from the reply; MenaID is text while TypPalivaID is an int.
 */
package cz.ixvovo.android.model;

/**
 * Reply of vydajVychoziHodnoty: the default values of a new cost.
 */
public class CallVydajVychoziHodnoty {
    public String MenaID;
    public double SazbaDPH;
    public String Nazev;
    public int TypPalivaID;
    public String TypPalivaNazev;
}
