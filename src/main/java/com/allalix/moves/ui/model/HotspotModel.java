/*
 * Represents one hotspot: a typed, named location with an extra string, a from/to pair of longs
 * and a place id. Instances come from JSON through Gson, from the full constructor, or from an
 * Android Parcel. The Parcel constructor and writeToParcel must handle the fields in the same
 * order. Through PlacePropertyModel it exposes name, type, location and an id, so callers can
 * handle it alongside PlaceModel.
 */
package com.allalix.moves.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.allalix.moves.util.JsonUtils;

public class HotspotModel implements Parcelable, PlacePropertyModel {
    public static final Creator<HotspotModel> CREATOR = new Creator<HotspotModel>() {
        @Override
        public HotspotModel createFromParcel(Parcel in) {
            return new HotspotModel(in);
        }

        @Override
        public HotspotModel[] newArray(int size) {
            return new HotspotModel[size];
        }
    };

    @SerializedName("type")
    public String type;

    @SerializedName("location")
    public LocationModel location;

    @SerializedName("name")
    public String name;

    @SerializedName("extra")
    public String extra;

    /**
     * The JSON keys "from", "to" and "place" map onto fields with different Java names, so
     * renaming these fields is safe but changing the annotation values is not.
     */
    @SerializedName("from")
    public long fromTimestampSec;

    @SerializedName("to")
    public long toTimestampSec;

    @SerializedName("place")
    public long placeId;

    public static HotspotModel parse(String json) {
        return JsonUtils.gson.fromJson(json, HotspotModel.class);
    }

    public HotspotModel(LocationModel location, String type, String name, String extra,
                        long fromTimestampSec, long toTimestampSec, long placeId) {
        this.location = location;
        this.type = type;
        this.name = name;
        this.extra = extra;
        this.fromTimestampSec = fromTimestampSec;
        this.toTimestampSec = toTimestampSec;
        this.placeId = placeId;
    }

    /**
     * Reads in exactly the order writeToParcel writes: location, three strings, then three longs.
     * Reordering either side shifts every value after the change.
     */
    protected HotspotModel(Parcel in) {
        location = in.readParcelable(LocationModel.class.getClassLoader());
        type = in.readString();
        name = in.readString();
        extra = in.readString();
        fromTimestampSec = in.readLong();
        toTimestampSec = in.readLong();
        placeId = in.readLong();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public LocationModel getLocation() {
        return location;
    }

    /**
     * Returns placeId, so the id seen through PlacePropertyModel is the place id taken from the
     * "place" key.
     */
    @Override
    public long getId() {
        return placeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // location is written as a nested Parcelable using the caller's flags and is read back
        // with LocationModel's class loader.
        dest.writeParcelable(location, flags);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(extra);
        dest.writeLong(fromTimestampSec);
        dest.writeLong(toTimestampSec);
        dest.writeLong(placeId);
    }
}
