/*
 * The server's integer result maps onto these constants by position, so their order must stay
 * fixed.
 */
package cz.ixvovo.android.model;

/**
 * Login result; the server sends the ordinal.
 */
public enum PrihlaseniVysledek {
    OK,
    SpatneHeslo,
    UzivatelNeexistuje,
    UzivatelBlokovan,
    FirmaBlokovana,
    ZadnyTarif,
    ZadnyTarifRozsireni,
    AplikaceNedostupna,
    KomunikacniChyba,
    NeznamyVysledek;

    public static PrihlaseniVysledek get(int code) {
        // Codes outside the range, e.g. -1 or 10, give NeznamyVysledek; 0 gives OK.
        return code >= 0 && code < values().length ? values()[code] : NeznamyVysledek;
    }
}
