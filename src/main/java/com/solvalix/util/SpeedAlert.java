/*
 * The constructor takes three strings and stores none of them, so instances carry no state.
 */
package com.solvalix.util;

public class SpeedAlert {
    public SpeedAlert(String sp, String fp, String src) {
    }
}
