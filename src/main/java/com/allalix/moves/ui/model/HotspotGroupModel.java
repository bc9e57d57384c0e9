/*
 * A Gson-mapped group of hotspots under one type, read from JSON text with the shared Gson
 * instance in JsonUtils.
 */
package com.allalix.moves.ui.model;

import com.google.gson.annotations.SerializedName;
import com.allalix.moves.util.JsonUtils;

import java.util.ArrayList;

public class HotspotGroupModel {

    @SerializedName("type")
    public String type;

    @SerializedName("hotspots")
    public ArrayList<HotspotModel> hotspots;

    /**
     * Keys that are absent from the JSON leave their fields null.
     */
    public static HotspotGroupModel parse(String json) {
        return JsonUtils.gson.fromJson(json, HotspotGroupModel.class);
    }

}
