/*
 * Gson-mapped profile data holding a full name, an address and an array of panels.
 */
package com.dorrolix.sigmart.mlk1;

import com.google.gson.annotations.SerializedName;

public class InfoModel {
	@SerializedName("full_name")
	public String fullName;

	@SerializedName("address")
	public String address;

	@SerializedName("panels")
	public ProfilePanelModel[] panels;
}
