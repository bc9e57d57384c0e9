/*
 * Represents a place with an id, type, name, location, expiry string and free-form JSON extra. It
 * converts to and from org.json objects, Gson and Android Parcels. updateFrom merges another place
 * while keeping this id, and toJSON writes only the fields that are set. Matching happens two
 * ways: equals and hashCode compare stored fields, while isSame applies id, type and external-id
 * rules. The type string drives the template, Foursquare, Facebook and unknown checks, and it
 * selects how icon and the Facebook id are read from extra.
 */
package com.allalix.moves.ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.BackgroundUrlSizer;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.JsonUtils;
import com.allalix.moves.util.TextHelpers;
import com.allalix.moves.util.ThumbnailUrlSizer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceModel implements Parcelable, PlacePropertyModel {
    public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };

    private static final String TAG = LogHelper.tagFor(PlaceModel.class);

    /**
     * Marks a place that has no id yet. toJSON then omits the id, and isSame falls back to type or
     * external ids.
     */
    public static final long NO_ID = -1;

    /**
     * Indicates that a place model the number of times it has been visited
     * is not known.
     */
    public static final int NO_VISITED_COUNT = -1;

    public long id = NO_ID;
    public String type;
    public String name;
    public LocationModel location;
    public String expired;
    public JSONObject extra;

    /**
     * transient keeps this field out of Gson, and neither the Parcel nor the copy constructor
     * carries it. Copies made those ways start at NO_VISITED_COUNT.
     */
    public transient int visitedCount = NO_VISITED_COUNT;

    public static PlaceModel parse(String json) {
        return JsonUtils.gson.fromJson(json, PlaceModel.class);
    }

    public PlaceModel() {}

    public PlaceModel(long id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = TextHelpers.nullIfEmpty(name);
    }

    public PlaceModel(long id, String type, String name, String extra, double latitude, double longitude, int visitedCount) {
        this.id = id;
        this.type = type;
        this.name = TextHelpers.nullIfEmpty(name);
        // An empty extra string leaves extra null.
        if (extra.length() > 0) {
            try {
                this.extra = new JSONObject(extra);
            } catch (JSONException ex) {
                // A malformed extra is logged and left null, and construction still completes.
                LogHelper.logError(TAG, "Could not parse extra: " + extra, ex);
            }
        }
        this.location = new LocationModel(latitude, longitude);
        this.visitedCount = visitedCount;
    }

    /**
     * Field order must match writeToParcel. extra travels as JSON text, and a null string means
     * there is no extra.
     */
    protected PlaceModel(Parcel in) {
        id = in.readLong();
        type = in.readString();
        name = in.readString();
        location = in.readParcelable(LocationModel.class.getClassLoader());
        expired = in.readString();
        try {
            final String jsonExtra = in.readString();
            extra = jsonExtra == null ? null : new JSONObject(jsonExtra);
        } catch (JSONException e) {
            // If parsing fails, extra stays null and construction continues.
            LogHelper.logErrorMessage(TAG, "error parsing JSON for parcelable");
        }
    }

    /**
     * Deep copy: location and extra get new objects, so later changes to one copy do not reach the
     * other. extra is copied by re-parsing its text.
     */
    public PlaceModel(PlaceModel other) {
        this.id = other.id;
        this.type = other.type;
        this.name = other.name;
        this.expired = other.expired;

        if (other.location != null) {
            this.location = new LocationModel(other.location);
        }

        if (other.extra != null) {
            try {
                this.extra = new JSONObject(other.extra.toString());
            } catch (JSONException ex) {
                // A failure here is raised as an unchecked exception rather than logged.
                throw new IllegalStateException("copying extra data failed", ex);
            }
        }
    }

    /**
     * type is required and throws JSONException when missing. id falls back to NO_ID, and location
     * is built only when the key exists.
     */
    public PlaceModel(JSONObject obj) throws JSONException {
        this.id = obj.optLong("id", NO_ID);
        this.type = obj.getString("type");
        this.name = TextHelpers.nullIfEmpty(obj.optString("name"));
        this.expired = obj.optString("expired", null);
        this.extra = obj.optJSONObject("extra");
        if (obj.has("location"))
            this.location = new LocationModel(obj.getJSONObject("location"));
    }

    public PlaceModel(long id, String type, String name, String extra, double latitude, double longitude) {
        this(id, type, name, extra, latitude, longitude, NO_VISITED_COUNT);
    }

    public PlaceModel(String type, String name) {
        this(NO_ID, type, name);
    }

    public PlaceModel(String type, String name, LocationModel location) {
        this(NO_ID, type, name);
        this.location = location;
    }

    public PlaceModel(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * Update this place's properties with those of an other place.
     *
     * @param by the other place
     */
    public void updateFrom(PlaceModel by) {
        // type and name are always overwritten, even with null. extra and location are replaced
        // only when the other place has them, so a missing value never clears an existing one.
        type = by.type;
        name = by.name;

        if (by.extra != null) {
            extra = JsonUtils.copyJson(by.extra);
        }

        if (by.location != null) {
            location = new LocationModel(by.location);
        }

        // preserve ID!
    }

    /**
     * Returns null unless extra has an "icon". Facebook places go through the thumbnail sizer and
     * all other types through the background sizer, both with the given crop.
     */
    public String icon(int crop) {
        if (extra != null && extra.has("icon")) {
            String icon = extra.optString("icon");

            if (isFB()) {
                return ThumbnailUrlSizer.resizeUrl(icon, crop);
            } else if (icon != null) {
                return BackgroundUrlSizer.resizeBackgroundUrl(icon, crop);
            }
        }
        return null;
    }

    public String fbPlaceId() {
        if (isFB()) {
            if (extra != null) {
                // org.json optString returns an empty string, not null, when extra has no "id".
                return extra.optString("id");
            }
        }

        return null;
    }

    /**
     * Generate a JSON representation for this Place.
     *
     * @return a JSON representation of this place
     */
    public JSONObject toJSON() throws JSONException {
        // Leaves out the id when it is NO_ID, an empty name, a null location or expired, and a
        // null or empty extra, so the output holds only set fields.
        final JSONObject obj = new JSONObject();

        //Skip ID if it's not set
        if (id != NO_ID) {
            obj.put("id", id);
        }

        obj.put("type", type);
        if (!TextUtils.isEmpty(name)) {
            obj.put("name", name);
        }

        if (location != null) {
            obj.put("location", location.toJSON());
        }

        if (expired != null) {
            obj.put("expired", expired);
        }

        if (extra != null && extra.length() > 0) {
            obj.put("extra", JsonUtils.copyJson(extra));
        }

        return obj;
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

    @Override
    public long getId() {
        return id;
    }

    public boolean isTemplate() {
        // A template is a home, school or work place that has no id yet.
        return !hasId() && ("home".equals(type) || "school".equals(type) || "work".equals(type));
    }

    public boolean isFoursquare() {
        return "foursquare".equals(type);
    }

    public boolean isFB() {
        // Both "facebook" and "fb" count as Facebook types.
        return "facebook".equals(type) || "fb".equals(type);
    }

    public void markExpired() {
        // Sets expired to the current time formatted by DateHelper.formatIso.
        expired = DateHelper.formatIso(new Date());
    }

    /**
     * Determine if we consider this to be the same place entity.
     *
     * @param other another place
     * @return true if treated as same, false if another place entity
     */
    public boolean isSame(PlaceModel other) {
        if (other == null) return false;
        if (other == this) return true;

        // this has an id, compare only ids (same id -> same place)
        if (this.id != NO_ID) {
            // Once this place has an id, only the ids decide; the type and external ids are not
            // consulted.
            return (this.id == other.id);
        }
        // both have no id, we treat it as same if both types match
        else if (other.id == NO_ID) {
            // Two places without ids match whenever their types are equal.
            return type.equals(other.type);
        }

        // only other has an id: compare the external foursquare ids
        if (isFoursquare() && extra != null && other.extra != null) {
            // Example: this place has no id, type "foursquare" and extra id "abc", and the other
            // has id 42 and extra id "abc". The result is true. If this extra had no "id", the
            // check falls through and returns false.
            final String fsqId = extra.optString("id", null);
            final String otherFsqId = other.extra.optString("id", null);
            if (fsqId != null) {
                return fsqId.equals(otherFsqId);
            }
        }

        // same as above but for FB
        if (isFB() && extra != null && other.extra != null) {
            final String fbId = extra.optString("id", null);
            final String otherFbId = other.extra.optString("id", null);
            if (fbId != null) {
                return fbId.equals(otherFbId);
            }
        }

        // Reached when this place has no id and no external id could be compared, for example when
        // the type is neither Foursquare nor Facebook.
        return false;
    }

    public boolean hasId() {
        return this.id != NO_ID;
    }

    public boolean isUnknown() {
        return "unknown".equals(this.type);
    }

    @Override
    public String toString() {
        return "PlaceModel{" +
                "id=" + id +
                ", type=" + type +
                ", name=" + name +
                ", location=" + location +
                ", expired=" + expired +
                ", extra=" + extra +
                '}';
    }

    @Override
    public int hashCode() {
        // Uses only id and type, both of which equals also compares, so equal places always hash
        // alike.
        return 29 * ((int)(id ^ ((id >>> 32))) + 145) + (type != null ? type.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing with getClass means an instance of a subclass never equals a plain PlaceModel.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final PlaceModel other = (PlaceModel) obj;

        if (id != other.id) return false;

        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type)) {
            return false;
        }

        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        // The reference check lets two null locations pass; otherwise LocationModel.equals
        // decides. extra and visitedCount take no part in equality.
        if (location != other.location) {
            if (location == null || !location.equals(other.location)) {
                return false;
            }
        }

        if (expired == null) {
            if (other.expired != null) {
                return false;
            }
        } else if (!expired.equals(other.expired)) {
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeString(name);
        // location is written with flags 0 rather than the caller's flags.
        dest.writeParcelable(location, 0);
        dest.writeString(expired);
        // extra is sent as JSON text, or null when absent, which matches how the Parcel
        // constructor reads it back.
        dest.writeString(extra == null ? null : extra.toString());
    }

}
