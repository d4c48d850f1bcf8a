package com.github.javiersantos.materialstyleddialogs.enums;

/**
 * Part of the stand-in for the MaterialStyledDialogs library (see MaterialStyledDialog): what the
 * dialog's coloured header holds.
 */
public enum Style {
    HEADER_WITH_ICON,
    HEADER_WITH_TITLE
}
