// Stand-in for Google Play services: com.google.android.gms.common.api.Api
// (names a service a client is built for, e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
