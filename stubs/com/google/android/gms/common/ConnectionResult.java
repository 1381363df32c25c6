// Stand-in for Google Play services: com.google.android.gms.common.ConnectionResult
// (why a connection failed; the stand-in client always connects, so none is ever made).
package com.google.android.gms.common;

public final class ConnectionResult {
	private ConnectionResult() {
	}
}
