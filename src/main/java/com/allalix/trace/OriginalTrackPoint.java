/*
 * Holds one raw location fix and serializes it to JSON, truncating time to whole seconds and
 * coordinates toward zero at five decimals, e.g. lat 60.1234567 becomes 60.12345.
 */
package com.allalix.trace;

import org.json.JSONException;
import org.json.JSONObject;

public class OriginalTrackPoint
{
	private double mTime;
	private double mHacc;
	private double mLat;
	private double mLon;
	
	public OriginalTrackPoint(double time, double hacc, double lat, double lon)
	{
		mTime = time;
		mHacc = hacc;
		mLat = lat;
		mLon = lon;
	}
	
	public JSONObject toJSON()
		throws JSONException
	{
		JSONObject ret = new JSONObject();
		ret.put("time", (int) mTime);
		ret.put("hacc", mHacc);
		ret.put("lat", (int)(mLat*100000.0)*1e-5);
		ret.put("lon", (int)(mLon*100000.0)*1e-5);
		
		return ret;
	}
}
