/*
 * Keep the constant order, since reordering changes the result codes.
 */
package cz.ixvovo.android.model;

/**
 * What the map tab shows; the ordinal is ActivityCarSelect's result code.
 */
public enum ZobrazeniMapy {
    Poloha,
    Trasa,
    ViceVozidel
}
