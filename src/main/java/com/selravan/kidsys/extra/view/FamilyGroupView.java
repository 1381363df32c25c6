/*
 * Builds one group of family members as a RelativeLayout, with a category icon at the top left,
 * the category title below it, and a list of every member to the icon's right. The category comes
 * from the priority of the first record. It selects the icon, the title and each row's permission
 * icon. MemberAdapter binds the rows, and a long press on a row hands that record to the
 * activity's showMemberActions.
 */
package com.selravan.kidsys.extra.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.NewFamilySettingActivity;
import com.selravan.kidsys.entity.RecordInfo;
import com.selravan.kidsys.extra.DensityUtil;

import java.util.ArrayList;

public class FamilyGroupView extends RelativeLayout implements
		AdapterView.OnItemLongClickListener {

	private ArrayList<RecordInfo> members;

	private int category;

	private boolean canEdit;

	/**
	 * Set as the icon's view id so that the title (BELOW) and the list (RIGHT_OF) can be placed
	 * relative to the icon.
	 */
	private int iconId = R.id.big_icon_iv;

	private NewFamilySettingActivity activity;

	public FamilyGroupView(NewFamilySettingActivity context,
			ArrayList<RecordInfo> list, boolean canEdit) {
		super(context);
		// With a null or empty list nothing is built, activity and members stay null, and the
		// layout stays empty with no list and so no long-click listener.
		if (list != null && list.size() > 0) {
			this.activity = context;
			this.members = list;
			this.category = members.get(0).priority;
			this.canEdit = canEdit;
			buildLayout();
		}
	}

	private void buildLayout() {
		this.setBackgroundColor(getResources().getColor(R.color.app_bg));
		int rightPadding = DensityUtil.dip2px(activity, 16);
		int padding = DensityUtil.dip2px(activity, 10);
		this.setPadding(padding, padding, rightPadding, 0);

		buildIcon();

		buildTitle();

		buildList();

	}

	private void buildIcon() {
		ImageView icon = new ImageView(activity);
		icon.setId(iconId);
		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Categories 1 to 4 each pick a drawable; any other priority leaves the ImageView without
		// an image, though it still takes its square slot.
		switch (category) {
		case 1:
			icon.setImageResource(R.drawable.family_category_admin);
			break;

		case 2:
			icon.setImageResource(R.drawable.family_category_backup_admin);
			break;

		case 3:
			icon.setImageResource(R.drawable.family_category_others);
			break;

		case 4:
			icon.setImageResource(R.drawable.family_category_friend);
			break;

		default:
			break;
		}
		int size = DensityUtil.dip2px(activity, 30);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				size, size);
		// The horizontal margins are a third of the icon side, for example 10 on each side when
		// size is 30. They also set where the list laid out RIGHT_OF the icon begins.
		params.leftMargin = size / 3;
		params.rightMargin = size / 3;
		params.topMargin = DensityUtil.dip2px(activity, 10);
		this.addView(icon, params);
	}

	private void buildTitle() {
		TextView group_category_tv = new TextView(activity);
		group_category_tv.setGravity(Gravity.CENTER_HORIZONTAL);
		group_category_tv.setTextSize(14);
		// Category 1 uses a fixed blue, and categories 2 to 4 share the text1 color; any other
		// value leaves the title empty.
		switch (category) {
		case 1:
			group_category_tv.setTextColor(Color.rgb(0, 180, 234));
			group_category_tv.setText(R.string.admin);
			break;

		case 2:
			group_category_tv.setTextColor(getResources().getColor(R.color.text1));
			group_category_tv.setText(R.string.backup_admin);
			break;

		case 3:
			group_category_tv.setTextColor(getResources().getColor(R.color.text1));
			group_category_tv.setText(R.string.others);
			break;

		case 4:
			group_category_tv.setTextColor(getResources().getColor(R.color.text1));
			group_category_tv.setText(R.string.friend);
			break;

		default:
			break;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DensityUtil.dip2px(activity, 50), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, iconId);
		this.addView(group_category_tv, params);
	}

	private void buildList() {
		ListView lv = new ListView(activity) {

			// 展开全部条目，使列表在外层滚动容器中完整显示
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// MeasureSpec keeps the size in its low 30 bits and the mode in the top two, so
				// Integer.MAX_VALUE >> 2 is the largest size it can hold. With AT_MOST the
				// ListView measures the height of all of its rows.
				int expandSpec = MeasureSpec.makeMeasureSpec(
						Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
				super.onMeasure(widthMeasureSpec, expandSpec);
			}
		};
		// Rows draw their own divider view, so the ListView's built-in divider is removed.
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setBackgroundResource(R.drawable.family_item_bg);
		MemberAdapter adapter = new MemberAdapter(members, category, canEdit,
				activity);
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, iconId);
		this.addView(lv, params);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes members directly because the adapter shows members in order with no
		// headers. Returning false reports the long press as not consumed.
		activity.showMemberActions(members.get(position));
		return false;
	}

	static class MemberViewHolder {
		TextView nameView;
		TextView phoneView;
		TextView phoneNameView;
		ImageView permissionIcon;
		View divider;
	}

	/**
	 * category and canEdit are fixed for the whole list, so all rows of one category get the same
	 * permission icon.
	 */
	static class MemberAdapter extends BaseAdapter {

		private ArrayList<RecordInfo> members;

		private int category;

		private boolean canEdit;

		private LayoutInflater inflater;

		public MemberAdapter(ArrayList<RecordInfo> members, int category,
				boolean canEdit, Context c) {
			this.members = members;
			this.category = category;
			this.canEdit = canEdit;
			inflater = LayoutInflater.from(c);
			smallTopMargin = DensityUtil.dip2px(c, 14);
			largeTopMargin = DensityUtil.dip2px(c, 24);
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int id) {
			return members.get(id);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private int smallTopMargin;
		private int largeTopMargin;

		@Override
		public View getView(int nPosition, View convertView, ViewGroup parent) {
			MemberViewHolder holder = null;
			if (convertView == null) {
				// The holder is built once for each newly inflated row and is read back from the
				// tag when the row is recycled.
				convertView = inflater.inflate(R.layout.family_list_item2, null);
				holder = new MemberViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.display_name_tv);
				holder.phoneView = (TextView) convertView
						.findViewById(R.id.phone_number_tv);
				holder.phoneNameView = (TextView) convertView
						.findViewById(R.id.phone_name_tv);
				holder.permissionIcon = (ImageView) convertView
						.findViewById(R.id.permission_iv);
				holder.divider = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}

			RecordInfo record = members.get(nPosition);
			holder.phoneNameView.setText(record.title);
			// Categories 1 and 2 share one icon pair and category 3 has its own pair, each
			// choosing by canEdit. Category 4 gets the same icon whatever canEdit is.
			switch (category) {
			case 1:
				holder.permissionIcon
						.setImageResource(canEdit ? R.drawable.family_permission_1
								: R.drawable.family_permission_4);
				break;

			case 2:
				holder.permissionIcon
						.setImageResource(canEdit ? R.drawable.family_permission_1
								: R.drawable.family_permission_4);
				break;

			case 3:
				holder.permissionIcon
						.setImageResource(canEdit ? R.drawable.family_permission_2
								: R.drawable.family_permission_5);
				break;

			case 4:
				holder.permissionIcon
						.setImageResource(R.drawable.family_permission_3);
				break;

			default:
				break;
			}

			// With no remark, the summary becomes the only text and gets the larger top margin.
			// With a remark, it becomes the name, the summary moves to the second line, and the
			// smaller margin applies. Both branches set the margin and the phone text because a
			// recycled row may still carry the other layout.
			if (TextUtils.isEmpty(record.remark)) {
				holder.nameView.setText(record.summary);
				holder.phoneView.setText("");
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView
						.getLayoutParams();
				params.topMargin = largeTopMargin;
				holder.nameView.setLayoutParams(params);
			} else {
				holder.nameView.setText(record.remark);
				holder.phoneView.setText(record.summary);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView
						.getLayoutParams();
				params.topMargin = smallTopMargin;
				holder.nameView.setLayoutParams(params);
			}
			
			// The last row hides its divider and all other rows show it. For 3 members, rows 0 and
			// 1 show it and row 2 hides it; a single member is both first and last, so it is
			// hidden. INVISIBLE keeps the divider's space.
			int count = members.size();
			if(count == 1){
				holder.divider.setVisibility(View.INVISIBLE);
			}else{
				if(nPosition==0){
					holder.divider.setVisibility(View.VISIBLE);
				}else if(nPosition==count-1){
					holder.divider.setVisibility(View.INVISIBLE);
				}else{
					holder.divider.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

	}

}
