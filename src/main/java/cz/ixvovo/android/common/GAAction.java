/*
 * Analytics event actions; inserting or reordering constants changes the ordinals other code maps
 * by.
 */
package cz.ixvovo.android.common;

/**
 * Google Analytics event actions. GAHelper maps them to FAAction by ordinal, so keep FAAction's order.
 */
public enum GAAction
{
    Prihlaseni,
    UlozeniZmenTrasy,
    UlozeniZmenVydaje,
    Odhlaseni
}
