/*
 * Empty subclass: every behaviour comes from MenuNavigation as it stands.
 */
package com.jaltatia.ecobici.util;

public class FlavourMenuNavigation extends MenuNavigation {
}
