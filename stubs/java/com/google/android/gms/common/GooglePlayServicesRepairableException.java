// Stand-in for Google Play services' exception (Play services, not rebuilt here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
