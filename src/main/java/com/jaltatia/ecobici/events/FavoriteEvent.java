package com.jaltatia.ecobici.events;

/**
 * Posted on the bus when a station's favourite flag changes.
 */
public class FavoriteEvent {
}
