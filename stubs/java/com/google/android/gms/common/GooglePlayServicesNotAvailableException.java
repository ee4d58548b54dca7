/*
 * Stand-in for Play services' GooglePlayServicesNotAvailableException (the Play services app is not
 * here): thrown when Play services are missing.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
