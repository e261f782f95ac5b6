/*
 * Plain fields; SaveTask stores typ, nadpis and datum in their own columns.
 */
package cz.ixvovo.android.model;

/**
 * A report; typ is 1 to 11.
 */
public class Hlaseni {
    public int typ;
    public String nadpis;
    public String datum;
    public String popis;
}
