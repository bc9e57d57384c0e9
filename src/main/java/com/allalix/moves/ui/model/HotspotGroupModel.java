package com.allalix.moves.ui.model;

import com.google.a.a.b_2;
import com.allalix.moves.util.JsonUtils;

import java.util.ArrayList;

public class HotspotGroupModel {

    @b_2(a="type")
    public String type;

    @b_2(a="hotspots")
    public ArrayList<HotspotModel> hotspots;

    /**
     * Built through the shared JsonUtils.gson instance, like the other models in this package.
     */
    public static HotspotGroupModel parse(String json) {
        return JsonUtils.gson.a(json, HotspotGroupModel.class);
    }

}
