/*
 * Enum of analytics event names whose toString returns the stored label; GAHelper selects a
 * constant by GAAction ordinal, so declaration order matters.
 */
package cz.ixvovo.android.common;

public enum FAAction
{
    Prihlaseni("Přihlášení_z_login_screenu"),
    UlozeniZmenTrasy("Uložení_změn_k_trase"),
    UlozeniZmenVydaje("Uložení_změn_k_výdaji"),
    Odhlaseni("Odhlášení");

    String stringValue;

    FAAction(String value)
    {
        this.stringValue = value;
    }

    @Override
    public String toString()
    {
        return this.stringValue;
    }
}
