/*
 * Binds the current CategoryMgr list to rows of the category dialog, reading entries by position
 * on every bind. In display mode each row shows a switch that writes the category's visible flag.
 * In order mode it shows up and down buttons that swap neighbouring entries and rebind the list.
 * The mode comes from the static edit mode kept by PoiCategoryList.
 */
package jp.co.draralor.walknavi.poi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.draralor.walknavi.vmap.R;

public class PoiCategoryAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public PoiCategoryAdapter(Context context){
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return CategoryMgr.getListCount();
    }

    public Object getItem(int position) {
        return CategoryMgr.getCategoryByIndex(position);
    }

    /**
     * Ids are positions, so an id follows the slot, not the category, after reordering.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;

        if (convertView == null) {

            // Rows are inflated once and cached through the ViewHolder tag; recycled rows reuse
            // those views and only get rebound below.
            convertView = mInflater.inflate(R.layout.asearch_category_list_item, null);

            holder = new ViewHolder();
            holder.categoryItemImageView = convertView.findViewById(R.id.categoryItemImageView);
            holder.categoryItemTextView = convertView.findViewById(R.id.categoryItemTextView);
            holder.categoryItemSwitch = convertView.findViewById(R.id.categoryItemSwitch);
            holder.categoryItemUpButton = convertView.findViewById(R.id.categoryItemUpButton);
            holder.categoryItemDownButton = convertView.findViewById(R.id.categoryItemDownButton);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder)convertView.getTag();
        }

        holder.categoryItemImageView.setImageResource(CategoryMgr.getCategoryByIndex(position).categoryResId);
        holder.categoryItemTextView.setText(CategoryMgr.getCategoryName(position));

        // The listener is replaced before setChecked. On a recycled row, the old listener would
        // otherwise write this row's state into the category at the row's previous position. The
        // setChecked below then fires this new listener with the value it already holds.
        holder.categoryItemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton widget, boolean isChecked) {
				CategoryMgr.getCategoryByIndex(position).visible = isChecked;
			}
		});
        holder.categoryItemSwitch.setChecked(CategoryMgr.getCategoryByIndex(position).visible);
        holder.categoryItemUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// position is the value fixed at bind time. notifyDataSetChanged rebinds every
				// row, so the swapped entries and their fresh listeners show at once.
				CategoryMgr.switchCategory(position, position-1);
				PoiCategoryAdapter.this.notifyDataSetChanged();
			}
		});
        holder.categoryItemDownButton.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				CategoryMgr.switchCategory(position, position+1);
  				PoiCategoryAdapter.this.notifyDataSetChanged();
  			}
  		});

        if (PoiCategoryList.getEditMode() == PoiCategoryList.MODE_EDIT_ORDER) {
        	holder.categoryItemSwitch.setVisibility(View.GONE);
        	holder.categoryItemUpButton.setVisibility(View.VISIBLE);
        	holder.categoryItemDownButton.setVisibility(View.VISIBLE);
        } else {
        	holder.categoryItemSwitch.setVisibility(View.VISIBLE);
        	holder.categoryItemUpButton.setVisibility(View.GONE);
        	holder.categoryItemDownButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    public final class ViewHolder {
    	public ImageView categoryItemImageView;
        public TextView categoryItemTextView;
        public Switch categoryItemSwitch;
        public ImageButton categoryItemUpButton;
        public ImageButton categoryItemDownButton;
    }
}
