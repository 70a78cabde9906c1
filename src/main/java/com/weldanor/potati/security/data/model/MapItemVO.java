/*
 * Holds one key-value string pair for Gson, with both parts defaulting to empty strings.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

public class MapItemVO {
	@SerializedName("key")
	public String key = "";
	@SerializedName("value")
	public String value = "";

	public MapItemVO(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public MapItemVO() {
		this.key = "";
		this.value = "";
	}
}
