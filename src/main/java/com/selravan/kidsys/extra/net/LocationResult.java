/*
 * Carries one terminal position report, with coordinates from several sources, battery, times,
 * movement and status values, and can be passed between Android components as a Parcelable.
 * writeToParcel and CREATOR move the same fields in the same order, which is what lets a copy be
 * rebuilt; the two map-SDK LatLng objects are not part of the parcel. equals identifies results by
 * terminal id alone.
 */
package com.selravan.kidsys.extra.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationResult implements Parcelable {
	public String address;
	/**
	 * Object form of the coordinates for each map SDK; neither is parceled, so a copy made by
	 * CREATOR has both null.
	 */
	public com.baidu.mapapi.model.LatLng latlng;
	public LatLng googleLatLng;
	public int accuracy;
	public int baidulat;
	public int baidulng;
	public int googlelat;
	public int googlelng;
	public int battery;
	public int batteryBar;
	public String curdatetime;
	public String datetime;
	public int direction;
	public int movetype;
	public int origilat;
	public int origilng;
	public int positionmethod;
	public int positiontype;
	public int posupdate;
	public int satellitecount;
	public float speed;
	public int status;
	public String terminalid;

	
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel field for field;
		// adding a field means inserting it in both places at the same position.
		dest.writeInt(baidulat);
		dest.writeInt(baidulng);
		dest.writeInt(battery);
		dest.writeString(curdatetime);
		dest.writeString(datetime);
		dest.writeInt(direction);
		dest.writeInt(movetype);
		dest.writeInt(origilat);
		dest.writeInt(origilng);
		dest.writeInt(positionmethod);
		dest.writeInt(positiontype);
		dest.writeInt(posupdate);
		dest.writeInt(satellitecount);
		dest.writeFloat(speed);
		dest.writeInt(status);
		dest.writeString(terminalid);
		dest.writeString(address);
		dest.writeInt(accuracy);
		dest.writeInt(googlelat);
		dest.writeInt(googlelng);
		dest.writeInt(batteryBar);

	}

	public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {

		public LocationResult createFromParcel(Parcel source) {
			LocationResult locationResult = new LocationResult();
			locationResult.baidulat = source.readInt();
			locationResult.baidulng = source.readInt();
			locationResult.battery = source.readInt();
			locationResult.curdatetime = source.readString();
			locationResult.datetime = source.readString();
			locationResult.direction = source.readInt();
			locationResult.movetype = source.readInt();
			locationResult.origilat = source.readInt();
			locationResult.origilng = source.readInt();
			locationResult.positionmethod = source.readInt();
			locationResult.positiontype = source.readInt();
			locationResult.posupdate = source.readInt();
			locationResult.satellitecount = source.readInt();
			locationResult.speed = source.readFloat();
			locationResult.status = source.readInt();
			locationResult.terminalid = source.readString();
			locationResult.address = source.readString();
			locationResult.accuracy = source.readInt();
			locationResult.googlelat = source.readInt();
			locationResult.googlelng = source.readInt();
			locationResult.batteryBar = source.readInt();
			return locationResult;
		}

		public LocationResult[] newArray(int size) {
			return new LocationResult[size];
		}

	};
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof LocationResult){
			// Two results for the same terminal are equal even if their positions or times differ;
			// this object's terminalid must be non-null.
			return terminalid.equals(((LocationResult)o).terminalid);
		}
		return false;
	}
}
