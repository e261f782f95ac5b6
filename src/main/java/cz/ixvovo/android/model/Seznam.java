/*
 * Carries one entry's server id, shown text and list type; SeznamMeta.make builds it from a row.
 */
package cz.ixvovo.android.model;

import cz.ixvovo.android.provider.SeznamMeta;

import java.io.Serializable;

/**
 * One item of a pick-list.
 */
public class Seznam implements Serializable {
    public String ID;
    public String Hodnota;
    public SeznamMeta.TypSeznamu typ;
}
