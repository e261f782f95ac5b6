/*
 * Analytics screen constants, each carrying a fixed display label that toString returns instead of
 * the constant name, so string concatenation gives the label.
 */
package cz.ixvovo.android.common;

/**
 * Google Analytics screen names; toString returns the label, as FAScreen does.
 */
public enum GAScreen
{
    VyberJednotky("Výběr jednotky"),
    Mapa("Mapa - poloha"),
    ZobrazeniTrasyNadMapou("Mapa - trasa"),
    DetailVydaje("Detail výdaje");

    String stringValue;

    GAScreen(String value)
    {
        this.stringValue = value;
    }

    @Override
    public String toString()
    {
        return this.stringValue;
    }
}
