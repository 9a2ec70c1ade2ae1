/*
 * Feeds chapters and their sections to an expandable list, with each chapter as a group and its
 * sections as the children. setChapters swaps the data and tells the list to redraw. Rows are
 * inflated from the overridable layout ids only when no row is handed in for reuse, and are then
 * filled by the overridable bind methods. Group and child ids are plain positions, so they shift
 * whenever the list changes, which is why hasStableIds returns false.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatec.dafan.R;
import com.mellatec.dafan.core.data.ChapterInfo;
import com.mellatec.dafan.core.data.SectionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapters are the groups and their sections the children. By default the rows are
 * chapter_list_item_layout and class_section_list_item, and the section given at construction is
 * marked with selected_icon. Subclasses may use other row layouts and bind them themselves; a
 * group row must hold issue_expend_icon, which shows whether the chapter is open.
 */
public class ChapterListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Compared with SectionInfo ids in bindChildView; the one-argument constructor passes 0.
	 */
	private int selectedSectionId;
	/**
	 * Starts empty so the counts work before setChapters is called.
	 */
	private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();

	public ChapterListAdapter(Context context) {
		this(context, 0);
	}

	public ChapterListAdapter(Context context, int selectedSectionId) {
		this.context = context;
		this.selectedSectionId = selectedSectionId;
	}

	/**
	 * The given list itself is kept, not a copy, and must not be null, since getGroupCount calls
	 * size on it.
	 */
	public void setChapters(List<ChapterInfo> chapters) {
		this.chapters = chapters;
		notifyDataSetChanged();
	}

	protected int getGroupLayoutResId() {
		return R.layout.chapter_list_item_layout;
	}

	protected int getChildLayoutResId() {
		return R.layout.class_section_list_item;
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A chapter with a null section list has no children, so getChild is never asked for one
		// of its sections.
		List<SectionInfo> sections = chapters.get(groupPosition).getSectionInfos();
		return sections != null ? sections.size() : 0;
	}

	@Override
	public ChapterInfo getGroup(int groupPosition) {
		return chapters.get(groupPosition);
	}

	@Override
	public SectionInfo getChild(int groupPosition, int childPosition) {
		return chapters.get(groupPosition).getSectionInfos().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Unique only within a group: the first section of every chapter gets id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getGroupLayoutResId(), parent, false);
		}
		// The icon is set after bindGroupView, so subclasses need not handle it; a group layout
		// without issue_expend_icon fails here.
		bindGroupView(convertView, getGroup(groupPosition));
		((ImageView) convertView.findViewById(R.id.issue_expend_icon))
				.setImageResource(isExpanded ? R.drawable.icon_expend_opened : R.drawable.icon_expend_closed);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(getChildLayoutResId(), parent, false);
		}
		// Reused rows are bound again in full, so a recycled row loses its old title and its old
		// selection mark.
		bindChildView(convertView, getChild(groupPosition, childPosition), childPosition);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	protected void bindGroupView(View groupView, ChapterInfo chapter) {
		((TextView) groupView.findViewById(R.id.chapter_title)).setText(chapter.getContent());
	}

	protected void bindChildView(View childView, SectionInfo section, int childPosition) {
		((TextView) childView.findViewById(R.id.section_title)).setText(getSectionTitle(section, childPosition));
		// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not the
		// row is selected.
		childView.findViewById(R.id.selected_icon).setVisibility(section.getId() == selectedSectionId ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The section's title after its number, shown one-based, so index 0 reads "第1节".
	 */
	protected CharSequence getSectionTitle(SectionInfo section, int childPosition) {
		return String.format("第%d节  %s", childPosition + 1, section.getTitle());
	}
}
