/*
 * Data holder for one panel entry; Gson maps the snake_case JSON keys onto these camelCase fields.
 */
package com.dorrolix.sigmart.mlk1;

import com.google.gson.annotations.SerializedName;

public class ProfilePanelModel {
    @SerializedName("panel_id")
    public Integer panelId;
    @SerializedName("display_name")
    public String displayName;
    @SerializedName("device_id")
    public Integer deviceId;
}
