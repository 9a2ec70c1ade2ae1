package com.taldelor.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room token from the web API: the voice server's host (name), TCP port (flags), UDP port
 * (quality) and channel (parentId) for one requested channelId. The text form is the JSON the web
 * API sends, plus the local "expired" flag. Text that does not parse gives an empty token, which
 * callers reject because its name is empty.
 */
public class RoomToken {
	private int channelId;
	private String name;
	private int flags;
	private int quality;
	private int parentId;
	private boolean expired;

	public RoomToken(String data) {
		try {
			JSONObject jo = new JSONObject(data);
			channelId = jo.optInt("channelId");
			name = jo.optString("name", null);
			flags = jo.optInt("flags");
			quality = jo.optInt("quality");
			parentId = jo.optInt("parentId");
			expired = jo.optBoolean("expired");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getChannelId() {
		return channelId;
	}

	public String getName() {
		return name;
	}

	public int getFlags() {
		return flags;
	}

	public int getQuality() {
		return quality;
	}

	public int getParentId() {
		return parentId;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String encode() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("channelId", channelId);
			jo.put("name", name);
			jo.put("flags", flags);
			jo.put("quality", quality);
			jo.put("parentId", parentId);
			jo.put("expired", expired);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
