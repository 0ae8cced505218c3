// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common); the
// stand-in client never fails, so nothing is read from it.
package com.google.android.gms.common;

public final class ConnectionResult {
}
