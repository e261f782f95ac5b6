/*
 * Maps the server's numeric result onto these constants by position, so their order must not
 * change.
 */
package cz.ixvovo.android.model;

/**
 * Result of a write request; the server sends the ordinal.
 */
public enum VysledekOperace {
    Ok,
    NeznamaChyba,
    DBChyba,
    PrekrocenLimitZarovnani,
    NeexistujiciTrasa,
    NepristupnaTrasa,
    NeukoncenaTrasa,
    NeexistujiciRidic,
    Neprihlasen,
    NepristupneVozidlo,
    UzamceneVozidlo;

    public static VysledekOperace get(int code) {
        // Any code outside 0..10, such as -1 or 11, becomes NeznamaChyba.
        return code >= 0 && code < values().length ? values()[code] : NeznamaChyba;
    }
}
