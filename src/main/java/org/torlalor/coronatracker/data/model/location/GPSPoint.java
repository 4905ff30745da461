package org.torlalor.coronatracker.data.model.location;

/**
 * A position in degrees. The coordinates are null when a fix came without a location.
 */
public class GPSPoint {
	private final Double latitude;
	private final Double longitude;

	public GPSPoint(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "GPSPoint(latitude=" + latitude + ", longitude=" + longitude + ")";
	}
}
