/*
 * Plain mutable fields, ridic and ridicId kept side by side, with no checks or behaviour.
 */
package cz.ixvovo.android.model;

/**
 * Editable copy of the user's fields of a Trasa.
 */
public class EditTrasa {
    public String poznamka;
    public String ridic;
    public String ridicId;
    public boolean soukroma;
    public String ucel;
    public String zakazky;
}
