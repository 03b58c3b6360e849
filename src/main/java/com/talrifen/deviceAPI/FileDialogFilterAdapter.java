/*
 * Builds the rows of the filter list, recycling views and showing in blue the entry equal to the
 * activity's current filter string. The context must be a `FileDialogActivity`, because the
 * constructor casts it.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class FileDialogFilterAdapter extends ArrayAdapter<String>{


	private Context mCtx;
	private ArrayList<String> items;
	private FileDialogActivity dialogActivity;
	public FileDialogFilterAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
		super(context, textViewResourceId, items);
		mCtx = context;
		this.items = items;
		dialogActivity = (FileDialogActivity) context;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)mCtx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(android.R.layout.simple_list_item_single_choice,null);
			holder = new ViewHolder();
			holder.ctvTitle = v.findViewById(android.R.id.text1);
			holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
			holder.ctvTitle.setTextColor(Color.BLACK);
			v.setBackgroundColor(Color.WHITE);
			v.setMinimumHeight(80);
			v.setTag(holder);

		} else {
			holder = (ViewHolder)v.getTag();
		}
		String name = items.get(position);

		// The color is set on both branches because a recycled row may still be blue from an
		// earlier position.
		if(dialogActivity.getStrFilterList().equals(name)){
			holder.ctvTitle.setTextColor(Color.BLUE);
		}else{
			holder.ctvTitle.setTextColor(Color.BLACK);
		}
		holder.ctvTitle.setText(items.get(position));
		return v;
	}

	static class ViewHolder {
		CheckedTextView ctvTitle;
	}
}
