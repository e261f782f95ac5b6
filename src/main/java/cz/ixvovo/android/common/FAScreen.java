/*
 * Enum of screen names in which each constant carries a human-readable label that toString returns
 * in place of the constant name.
 */
package cz.ixvovo.android.common;

public enum FAScreen
{
    Dashboard("Dashboard"),
    VyberJednotky("Výběr jednotky"),
    Mapa("Mapa - poloha"),
    VypisTras("Výpis tras"),
    DetailTrasy("Detail trasy"),
    ZobrazeniTrasyNadMapou("Mapa - trasa"),
    ZobrazeniNejblizsiJednotky("Mapa - nejbližší jednotka"),
    ZobrazeniViceVozidel("Mapa - více vozidel"),
    ZobrazeniGrafuKTrase("Zobrazení grafu k trase"),
    VypisVydaju("Výpis výdajů"),
    DetailVydaje("Detail výdaje"),
    DopravaMapa("Doprava - mapa"),
    DopravaUseky("Doprava - úseky"),
    DopravaOblibene("Doprava - oblíbené"),
    DopravaPridaniDoOblibenych("Doprava - přidání do oblíbených"),
    VypisHlaseni("Výpis hlášení"),
    ZapomenuteHeslo("Zapomenuté heslo"),
    ZmenaHesla("Změna hesla"),
    Prihlaseni("Přihlašování"),
    UpravaUdaju("Úprava údajů");

    String stringValue;

    FAScreen(String value)
    {
        this.stringValue = value;
    }

    /**
     * Returns the label rather than the constant name, so code that logs toString() gets the
     * spaced, accented text; for example, DopravaMapa yields "Doprava - mapa".
     */
    @Override
    public String toString()
    {
        return this.stringValue;
    }
}
