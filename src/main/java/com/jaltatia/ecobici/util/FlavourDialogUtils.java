/*
 * Adds nothing to DialogUtils; all its behaviour is inherited unchanged.
 */
package com.jaltatia.ecobici.util;

public class FlavourDialogUtils extends DialogUtils {
}
