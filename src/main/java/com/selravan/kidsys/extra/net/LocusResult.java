/*
 * Holds one point of a track with the same kind of position, battery and movement data as
 * LocationResult, and can be parceled. Besides the parceled data it keeps local-only fields: a
 * first flag, a rotate value, and pre and next links to other LocusResult objects. writeToParcel
 * and CREATOR move the fields in one shared order that starts with address.
 */
package com.selravan.kidsys.extra.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocusResult implements Parcelable {
	public String address;
	public com.baidu.mapapi.model.LatLng latlng;
	public LatLng googleLatLng;
	public int baidulat;
	public int baidulng;
	public int googlelat;
	public int googlelng;
	public int battery;
	public int batteryBar;
	public String dateTime;
	public int direction;
	public int origilat;
	public int origilng;
	public int positiontype;
	public int positionmethod;
	public int satellitecount;
	public int movetype;
	public float speed;
	public int accuracy;
	
	public boolean isFirst;
	/**
	 * Starts at 361; like isFirst, pre and next, it is not parceled, so a copy from CREATOR gets
	 * these defaults back.
	 */
	public float rotate = 361;
	/**
	 * Links to neighboring points are plain references; parceling drops them, so copies come back
	 * with both null.
	 */
	public LocusResult pre;
	public LocusResult next;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order differs from LocationResult's; only the matching read sequence in
		// createFromParcel below can decode it, so edit both together.
		dest.writeString(address);
		dest.writeInt(baidulat);
		dest.writeInt(baidulng);
		dest.writeInt(battery);
		dest.writeString(dateTime);
		dest.writeInt(direction);
		dest.writeInt(origilat);
		dest.writeInt(origilng);
		dest.writeInt(positiontype);
		dest.writeInt(positionmethod);
		dest.writeInt(satellitecount);
		dest.writeFloat(speed);
		dest.writeInt(movetype);
		dest.writeInt(accuracy);
		dest.writeInt(googlelat);
		dest.writeInt(googlelng);
		dest.writeInt(batteryBar);
	}

	public static final Creator<LocusResult> CREATOR = new Creator<LocusResult>() {

		@Override
		public LocusResult createFromParcel(Parcel source) {
			LocusResult locusResult = new LocusResult();
			locusResult.address = source.readString();
			locusResult.baidulat = source.readInt();
			locusResult.baidulng = source.readInt();
			locusResult.battery = source.readInt();
			locusResult.dateTime = source.readString();
			locusResult.direction = source.readInt();
			locusResult.origilat = source.readInt();
			locusResult.origilng = source.readInt();
			locusResult.positiontype = source.readInt();
			locusResult.positionmethod = source.readInt();
			locusResult.satellitecount = source.readInt();
			locusResult.speed = source.readFloat();
			locusResult.movetype = source.readInt();
			locusResult.accuracy = source.readInt();
			locusResult.googlelat = source.readInt();
			locusResult.googlelng = source.readInt();
			locusResult.batteryBar = source.readInt();
			return locusResult;
		}

		@Override
		public LocusResult[] newArray(int size) {
			return new LocusResult[size];
		}
	};
}
