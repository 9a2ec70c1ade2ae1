/*
 * Loads a province and city list from the asset city_list.txt in the background, then serves
 * lookups by id. The parsed ProvinceList is kept as is, and each province and city is indexed into
 * insertion-ordered maps under the instance lock. getProvince and getCity therefore return null
 * until loading reaches the id. Provinces whose id is in directCityIds have their city lists
 * cleared during loading, so none of their cities are indexed.
 */
package app.shared;

import android.content.Context;

import app.async.AsyncUtils;

import com.mellatec.common.lib.utils.JsonUtils;
import com.mellatec.common.lib.utils.StreamUtils;
import com.mellatec.dafan.core.data.CityData;
import com.mellatec.dafan.core.data.ProvinceData;
import com.mellatec.dafan.core.data.ProvinceList;

import java.util.LinkedHashMap;

public class CityManager {

	private static volatile CityManager instance;
	/**
	 * These are the province ids whose city list loadCities empties, checked by linear search in
	 * isDirectCity.
	 */
	private static final int[] directCityIds = {10, 11, 12, 13, 41, 42};
	
	public static CityManager getInstance() {
		if(instance == null) {
			synchronized (CityManager.class) {
				if(instance == null) {
					instance = new CityManager();
				}				
			}
		}
		return instance;
	}
	
	private ProvinceList provinceList;
	
	private LinkedHashMap<Integer, ProvinceData> provinceMap = new LinkedHashMap<Integer, ProvinceData>();
	private LinkedHashMap<Integer, CityData> cityMap = new LinkedHashMap<Integer, CityData>();
	
	private CityManager() {}
	
	public void loadCities(final Context context) {
		AsyncUtils.runAsync(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The asset is read and parsed inside runAsync. Any exception, including a
					// missing asset or bad JSON, is printed and the load stops where it failed.
					String json = StreamUtils.readToString(context.getAssets().open("city_list.txt"));
					provinceList = JsonUtils.fromJson(json, ProvinceList.class);
					if(provinceList != null) {
						for (ProvinceData province : provinceList) {
							// Each put takes the lock on its own, so readers can query while
							// loading continues and see entries appear one by one.
							synchronized (CityManager.this) { provinceMap.put(province.getId(), province); }
							// The list is cleared before the city loop, so a direct-city province
							// adds its own entry and nothing more.
							if(isDirectCity(province.getId()))
								province.getCityDatas().clear();
							for (CityData city : province.getCityDatas()) {
								synchronized (CityManager.this) { cityMap.put(city.getId(), city); }
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public synchronized ProvinceData getProvince(int id) {
		return provinceMap.get(id);
	}
	
	public synchronized CityData getCity(int id) {
		return cityMap.get(id);
	}
	
	public boolean isDirectCity(int id) {
		boolean foundInDirectCityList = false;
		for(int directCityId : directCityIds) {
			if(directCityId == id) {
				foundInDirectCityList = true;
				break;
			}
		}
		return foundInDirectCityList;
	}

	/**
	 * This is null until loadCities has parsed the asset.
	 */
	public ProvinceList getProvinceList() {
		return provinceList;
	}
}
