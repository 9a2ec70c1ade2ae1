/*
 * Maps one province with its id, its name and a nested list of CityData read from "citys"; the
 * list starts empty, and its getter returns the stored list itself.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProvinceData implements Serializable
{
	@SerializedName("prov_id")
	private int mId;
	@SerializedName("prov_name")
	private String mName;
	@SerializedName("citys")
	private List<CityData> mCityDatas = new ArrayList<CityData>();

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public List<CityData> getCityDatas()
	{
		return mCityDatas;
	}
}
