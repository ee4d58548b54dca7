/*
 * Stand-in for Play services' GooglePlayServicesRepairableException (the Play services app is not
 * here): thrown when Play services need the user's repair.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
