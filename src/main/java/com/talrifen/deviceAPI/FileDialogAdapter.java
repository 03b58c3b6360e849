/*
 * Builds the rows of the file dialog list, choosing layout and check mark by open mode and reading
 * the current selection from the owning `FileDialogActivity` each time a row is bound. Rows are
 * recycled, with a ViewHolder caching the text view.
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

public class FileDialogAdapter extends ArrayAdapter<String>{


	private Context mCtx;
	private ArrayList<String> items;
	private FileDialogActivity dialogActivity;
	private int openMode = 0;

	public FileDialogAdapter(Context context, int textViewResourceId, ArrayList<String> items,int openmode) {
		super(context, textViewResourceId, items);
		mCtx = context;
		this.items = items;
		openMode = openmode;
		// The context must be a `FileDialogActivity`; any other context throws ClassCastException
		// here.
		dialogActivity = (FileDialogActivity) context;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// Inflation happens only for new rows. The mode is fixed for the adapter's lifetime, so a
		// recycled row already has the right layout.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)mCtx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


			if(openMode == FileDialog.MULTILOAD){
				v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice,null);
			}else{
				v = inflater.inflate(android.R.layout.simple_list_item_single_choice,null);
			}

			holder = new ViewHolder();
			holder.ctvTitle = v.findViewById(android.R.id.text1);
			holder.ctvTitle.setTextColor(Color.BLACK);

			if(openMode == FileDialog.SELFOLDER){
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}else if(openMode == FileDialog.MULTILOAD){
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}else{
				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.list_selector_background);
			}

			v.setBackgroundColor(Color.WHITE);
			v.setMinimumHeight(80);
			v.setTag(holder);

		} else {
			holder = (ViewHolder)v.getTag();
		}

		String name = items.get(position);

		// In multi-select mode, a row is checked when its name exactly equals an entry of
		// `getListNameArrayList`; otherwise the check mark is reset to off for recycled rows.
		if(openMode == FileDialog.MULTILOAD){
            if(dialogActivity.getListNameArrayList().size()>0){
				boolean checked = false;

				for(int i=0; i < dialogActivity.getListNameArrayList().size(); i++){
					if(dialogActivity.getListNameArrayList().get(i).equals(name)){
						checked = true;
						holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
						break;
					}else{
						checked = false;
					}
				}

				if(checked == false){
					holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				}
			}else{

				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}

		}else if(openMode == FileDialog.SELFOLDER){

			// In folder mode, only the row equal to `getListName` shows a filled radio button.
			if(dialogActivity.getListName().equals(name)){

				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_on_background);
			}else{

				holder.ctvTitle.setCheckMarkDrawable(android.R.drawable.radiobutton_off_background);
			}

		}else{
			// In other modes, the selected name is shown in blue, and the color is reset to black
			// so a recycled row does not keep an earlier highlight.
			if(dialogActivity.getListName().equals(name)){
				holder.ctvTitle.setTextColor(Color.BLUE);
			}else{
				holder.ctvTitle.setTextColor(Color.BLACK);
			}
		}


		holder.ctvTitle.setText(name);
		return v;
	}

	static class ViewHolder {

		CheckedTextView ctvTitle;
	}
}
