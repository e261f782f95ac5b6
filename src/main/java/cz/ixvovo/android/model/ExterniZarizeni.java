/*
 * Serializable, so instances can go into a Bundle or Intent extra; getStateText returns
 * PopisZapnuto when Zapnuto is true, otherwise PopisVypnuto.
 */
package cz.ixvovo.android.model;

import java.io.Serializable;

/**
 * An external unit of a vehicle (an output that is on or off).
 */
public class ExterniZarizeni implements Serializable {
    public String Nazev;
    public boolean vybrane;
    public boolean Zapnuto;
    public String PopisZapnuto;
    public String PopisVypnuto;

    public String getStateText() {
        return Zapnuto ? PopisZapnuto : PopisVypnuto;
    }
}
