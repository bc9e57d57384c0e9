/*
 * Holds a latitude and longitude pair that moves between three forms: JSON under the keys "lat"
 * and "lon", Gson through the same names, and Parcels as two doubles.
 */
package com.allalix.moves.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/** A point on the map, written as {"lat", "lon"}. */
public class LocationModel implements Parcelable {
    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so latitude is read first, matching the
            // order of writeToParcel.
            return new LocationModel(in.readDouble(), in.readDouble());
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    @SerializedName("lat")
    public double latitude;
    @SerializedName("lon")
    public double longitude;

    public LocationModel() {
    }

    public LocationModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationModel(LocationModel other) {
        this(other.latitude, other.longitude);
    }

    public LocationModel(JSONObject obj) throws JSONException {
        // getDouble throws JSONException when a key is missing or its value is not a number.
        this(obj.getDouble("lat"), obj.getDouble("lon"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("lat", latitude);
        obj.put("lon", longitude);
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationModel)) {
            return false;
        }
        LocationModel other = (LocationModel) o;
        // Double.compare, unlike ==, counts NaN as equal to itself and 0.0 as different from -0.0,
        // which keeps equals consistent with the bit patterns that hashCode uses.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Mixes the bit patterns of both coordinates, then folds the 64-bit result into 32 bits in
        // the same way as Long.hashCode.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "LocationModel{" + latitude + ", " + longitude + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
