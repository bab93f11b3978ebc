/*
 * Holds one position fix and exposes it to scripts as a "Location" object. LocationService fills a
 * fresh instance through the setters from an Android Location. Script reads arrive through
 * lookupSpecial, which boxes each field as a Double or Boolean. The speedValid, directionValid and
 * altitudeValid flags record whether Location reported that optional value, so speed, direction
 * and altitude are meaningful only when their flag is true.
 */
package com.jallador.m2active.client.android.location;

import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.logging.LogDispatcher;

public class LocationData extends ScriptModule {
	private double longitude;
	private double latitude;
	private double speed;
	private boolean speedValid;
	private double direction;
	private boolean directionValid;
	/**
	 * Horizontal accuracy in metres, as reported by Location.getAccuracy; scripts read it under
	 * both accuracy and horizontalAccuracy.
	 */
	private double accuracy;
	/**
	 * Seconds since the epoch: LocationService divides Location.getTime() milliseconds by 1000, so
	 * the fraction is dropped.
	 */
	private long timestamp;
	/**
	 * LocationService sets this to true on every fix it builds; a newly constructed instance has
	 * false.
	 */
	private boolean valid;
	private boolean altitudeValid;
	private double altitude;

	/**
	 * Registers the script class name and every property that lookupSpecial answers, then commits
	 * the class. horizontalAccuracy and verticalAccuracy have no backing field of their own.
	 */
	public static void register() {
		registerClass("Location", LocationData.class);
		registerName("longitude");
		registerName("latitude");
		registerName("speed");
		registerName("speedValid");
		registerName("direction");
		registerName("directionValid");
		registerName("accuracy");
		registerName("timestamp");
		registerName("valid");
		registerName("altitudeValid");
		registerName("altitude");
		registerName("horizontalAccuracy");
		registerName("verticalAccuracy");
		commitClass();
	}

	@Override
	protected String getModuleName() {
		return "Location";
	}

	@Override
	protected Object lookupSpecial(String key) {
		Object res = null;
		// Keys are compared with ==, so a match needs the same String instance as the literal,
		// such as an interned name; unmatched keys fall through to ScriptModule.
		if ("longitude" == key) {
			res = new Double(longitude);
		} else if ("latitude" == key) {
			res = new Double(latitude);
		} else if ("speed" == key) {
			res = new Double(speed);
		} else if ("direction" == key) {
			res = new Double(direction);
		} else if ("accuracy" == key) {
			// The old name still works, but each read logs a deprecation notice pointing to
			// horizontalAccuracy, which returns the same field.
			LogDispatcher.logDeprecated("accuracy",LogDispatcher.Kinds.kindProperty,"horizontalAccuracy");
			res = new Double(accuracy);
		} else if ("timestamp" == key) {
			// The long seconds value is widened to a double, which is exact for any realistic
			// timestamp.
			res = new Double(timestamp);
		} else if ("valid" == key) {
			res = valid ? Boolean.TRUE : Boolean.FALSE;
		} else if ("speedValid" == key) {
			res = speedValid ? Boolean.TRUE : Boolean.FALSE;
		} else if ("directionValid" == key) {
			res = directionValid ? Boolean.TRUE : Boolean.FALSE;
		} else if ("altitudeValid" == key) {
			res = altitudeValid ? Boolean.TRUE : Boolean.FALSE;
		} else if ("altitude" == key) {
			res = new Double(altitude);
		} else if ("horizontalAccuracy" == key) {
			res = new Double(accuracy);
		} else if ("verticalAccuracy" == key) {
			// No vertical accuracy is tracked, so this always reports -1.
			res = new Double(-1);
		} else {
			res = super.lookupSpecial(key);
		}
		return res;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDirectionValid(boolean directionValid) {
		this.directionValid = directionValid;
	}

	public void setSpeedValid(boolean speedValid) {
		this.speedValid = speedValid;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setAltitudeValid(boolean altitudeValid) {
		this.altitudeValid = altitudeValid;
	}

}
