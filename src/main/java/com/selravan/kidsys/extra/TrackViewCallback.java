package com.selravan.kidsys.extra;

import android.widget.ImageView;
import android.widget.SeekBar;

import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.LocusResult;

import java.util.List;

/**
 * What the main screen asks of the map, whichever map draws it: GoogleMapManager (Google) or
 * LocusPlaybackController/MapTrackPlayer (Baidu).
 */
public interface TrackViewCallback {
	/** Draws one live fix, centres on it and looks its address up. */
	void showLocation(LocationResult loc, boolean clearFirst);

	/** Draws every watch's fix and fits them in view. */
	void drawLocations(List<LocationResult> list);

	/** Refreshes the shown time of that watch's fix. */
	void updateLocationTime(LocationResult loc);

	/** Redraws the last fix if it is this watch's. */
	void redrawLastLocation(String terminalId);

	/**
	 * This overload of redrawLastLocation also takes a datetime string.
	 */
	void redrawLastLocation(String datetime, String terminalId);

	/** Moves the camera to (lat, lng). */
	void moveCameraTo(String lat, String lng, int unused);

	/** Applies the map type "2D", "3D" or "SATELLITE". */
	void applyMapType(String mapType);

	void setMyLocationEnabled(boolean enabled);

	/** Starts or resumes playing a track, one point a second. */
	void drawLocus(List<LocusResult> list, boolean drawLine, SeekBar seekBar, ImageView play,
			ImageView prev, ImageView next);

	/** Shows the track up to the point at index. */
	void seekTo(int index, boolean showInfo);

	void showNextPoint();

	void showPreviousPoint();

	/** Pauses playback. */
	void pausePlayback();

	/** Resumes playback paused by pausePlayback. */
	void resumePlayback();

	void stopPlayback();

	void setPlaybackFinished(boolean finished);

	boolean isPlaying();

	void zoomTo(int zoom);

	void hideInfoWindow();

	void clearOverlays();

	void release();
}
