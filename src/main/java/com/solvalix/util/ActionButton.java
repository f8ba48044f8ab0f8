/*
 * Exposes a single fixed integer resource id as a public constant.
 */
package com.solvalix.util;

public final class ActionButton {
    public static final int resId = 2131558401;
}
