/*
 * Lets the user pick a province and, when needed, one of its cities, then returns both ids to the
 * caller through the activity result. Provinces come from CityManager's shared list and appear as
 * expandable groups whose children are cities. Group clicks are handled by hand. A province that
 * CityManager treats as a direct city is returned at once with city id 0. Other provinces expand
 * and collapse, and opening one closes the previously opened one. Callers launch it with start and
 * read EXTRA_PROVINCE_ID and EXTRA_CITY_ID in onActivityResult.
 */
package com.mellatec.dafan.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.dafan.R;
import app.shared.CityManager;
import com.mellatec.dafan.core.data.CityData;
import com.mellatec.dafan.core.data.ProvinceData;
import com.mellatec.dafan.core.data.ProvinceList;

public class CityChooseActivity extends StickActionBarActivity {
	
	/**
	 * Request code a caller can pass to start; it must match the code the caller checks in its own
	 * onActivityResult.
	 */
	public final static int REQUEST_CODE=345;
	
	public final static String EXTRA_PROVINCE_ID="_province";
	public final static String EXTRA_CITY_ID="_city";
	
	private ExpandableListView areaList;
	private AreaAdapter adapter;
	/**
	 * Position of the last clicked group, or -1 before any click; the next click on a different
	 * group uses it to collapse this one.
	 */
	private int selectedGroup=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("地区");
		
		setContentView(R.layout.area_choose_layout);
		
		areaList=(ExpandableListView) findViewById(R.id.area_list);
		
		adapter=new AreaAdapter(CityManager.getInstance().getProvinceList());
		areaList.setAdapter(adapter);
		areaList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		
		areaList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returns the ids of the tapped province and city; tapping the third city of the
				// second group sends the ids of getProvince(1) and getCity(1, 2).
				setResult(RESULT_OK, new Intent()
				.putExtra(EXTRA_PROVINCE_ID, adapter.getProvince(groupPosition).getId())
				.putExtra(EXTRA_CITY_ID, adapter.getCity(groupPosition, childPosition).getId()));
				finish();
				return false;
			}
		});
		
		areaList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Collapse the previously clicked province when a different one is tapped; a
				// direct city is never expanded by this code, so it is skipped.
				if (selectedGroup != -1 && selectedGroup!=groupPosition && !CityManager.getInstance().isDirectCity(adapter.getProvince(selectedGroup).getId())) {
					areaList.collapseGroup(selectedGroup);
				}
				
				// Direct cities are not expanded, because they are returned whole just below.
				if (!CityManager.getInstance().isDirectCity(adapter.getProvince(groupPosition).getId()))
					toggleGroup(groupPosition);
				
				selectedGroup=groupPosition;
				
				// a direct city is picked as a whole, with no city id
				if (CityManager.getInstance().isDirectCity(adapter.getProvince(groupPosition).getId())) {
					setResult(RESULT_OK, new Intent()
					.putExtra(EXTRA_PROVINCE_ID, adapter.getProvince(groupPosition).getId())
					.putExtra(EXTRA_CITY_ID, 0));
					finish();
				}
				
				// Returning true consumes the click, so the list's own expand or collapse does not
				// run on top of toggleGroup.
				return true;
			}
		});
		
	}
	
	public static void start(Activity context, int requestCode) {
		// The result comes back to the given activity's onActivityResult under requestCode.
		context.startActivityForResult(new Intent(context, CityChooseActivity.class), requestCode);
	}
	
	private void toggleGroup(int groupPosition) {
		if (areaList.isGroupExpanded(groupPosition)) {
			areaList.collapseGroup(groupPosition);
		} else {
			areaList.expandGroup(groupPosition);
			// After expanding, the group is also selected so the list positions it in view.
			areaList.setSelectedGroup(groupPosition);
		}
	}
	
	class GroupViewHolder {
		public TextView nameView;
		public ImageView arrowView;
		
		public GroupViewHolder(View v) {
			nameView=(TextView)v.findViewById(R.id.group_name);
			arrowView=(ImageView)v.findViewById(R.id.expend_icon);
		}
	}
	
	class ChildViewHolder {
		public TextView nameView;
		
		public ChildViewHolder(View v) {
			nameView=(TextView)v.findViewById(R.id.child_name);
		}
	}
	
	class AreaAdapter extends BaseExpandableListAdapter {
		
		private ProvinceList provinces;
		
		public AreaAdapter(ProvinceList provinces) {
			this.provinces=provinces;
			// Every count and view method reads provinces directly, so it must not be null.
			notifyDataSetChanged();
		}

		public void setProvinces(ProvinceList provinces) {
			this.provinces=provinces;
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return provinces.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return provinces.get(groupPosition).getCityDatas().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getProvince(groupPosition);
		}
		
		public ProvinceData getProvince(int groupPosition) {
			return provinces.get(groupPosition);
		}
		
		public CityData getCity(int groupPosition, int childPosition) {
			return provinces.get(groupPosition).getCityDatas().get(childPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getCity(groupPosition, childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group and child ids come from the data ids, but hasStableIds returns false, so the
			// list does not rely on them staying fixed across changes.
			return provinces.get(groupPosition).getId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return provinces.get(groupPosition).getCityDatas().get(childPosition).getId();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(CityChooseActivity.this).inflate(R.layout.area_choose_group_item, null, false);
				holder=new GroupViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				// A recycled row already carries its holder in the tag set when it was inflated.
				holder=(GroupViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(provinces.get(groupPosition).getName());
			// Direct-city rows keep the arrow's space but hide it, since they never expand; other
			// rows show the open or closed arrow according to isExpanded.
			if (CityManager.getInstance().isDirectCity(provinces.get(groupPosition).getId())) {
				holder.arrowView.setVisibility(View.INVISIBLE);
			} else {
				holder.arrowView.setVisibility(View.VISIBLE);
				holder.arrowView.setImageResource(isExpanded?R.drawable.icon_expend_opened:R.drawable.icon_expend_closed);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(CityChooseActivity.this).inflate(R.layout.area_choose_child_item, null, false);
				holder=new ChildViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder=(ChildViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(provinces.get(groupPosition).getCityDatas().get(childPosition).getName());
			return convertView;
		}

		/**
		 * Children must be selectable for onChildClick to fire.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}
		
	}
}
