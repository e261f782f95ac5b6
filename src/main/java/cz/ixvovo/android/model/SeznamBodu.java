/*
 * Gson fills these lists from one body row's JSON in SeznamBoduMeta.make.
 */
package cz.ixvovo.android.model;

import java.util.List;

/**
 * The point lists of one track.
 */
public class SeznamBodu {
    public List<GPSPoloha> Polohy;
    public List<Bod> Otacky;
    public List<Bod> StavyNadrze;
}
