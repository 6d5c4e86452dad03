package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception of that name (not served here).
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
