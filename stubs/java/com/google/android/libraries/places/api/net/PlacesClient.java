package com.google.android.libraries.places.api.net;

/**
 * Stand-in for the Places SDK's PlacesClient: only the type is used (a field the app never sets).
 */
public interface PlacesClient {
}
