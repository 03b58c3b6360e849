/*
 * Shows a date picker dialog seeded from an optional eight-digit year-month-day string, or from
 * today's date when none is given. onDateSet formats the picked date back into the same
 * eight-digit form and sends it to native code as a "_setValue" system UI event. The month is
 * one-based in the string and zero-based in the dialog, and the code converts in both directions.
 */
package com.talrifen.systemUI;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.talrifen.Native;
import com.talrifen.util.Log;

import java.util.Calendar;

public class TalrifenDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private static final String LOG_TAG = "TalrifenDatePicker";
	private String dateValue = null;
	private int year = 0;
	private int month = 0;
	private int day = 0;
	
	/**
	 * The field is assigned before hasDateValue runs, because hasDateValue reads the field and not
	 * its argument.
	 */
	public TalrifenDatePicker(String dateValue){
		this.dateValue = dateValue;
		
		Log.d(LOG_TAG , "TalrifenDatePicker dateValue : "+dateValue);
		
		if(hasDateValue(dateValue))
		{
			setDate(dateValue);
		}
	}
	
	/**
	 * The framework recreates fragments through this constructor, which leaves dateValue null, so
	 * a recreated dialog opens on the current date.
	 */
	public TalrifenDatePicker() {
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final Calendar c = Calendar.getInstance();
        int mYear = 0;
        int mMonth = 0;
        int mDay = 0;
        if(!hasDateValue(dateValue))
        {
        	mYear = c.get(Calendar.YEAR);
        	mMonth = c.get(Calendar.MONTH);
        	mDay = c.get(Calendar.DAY_OF_MONTH);
        } else {
        	mYear = year;
        	mMonth = month;
        	mDay = day;
        	// Converts the parsed one-based month to the dialog's zero-based index, so 12 becomes
        	// 11. A month of 0, left when parsing failed, is passed through unchanged.
        	if(mMonth > 0){
        		mMonth = mMonth-1;
        	}
        }
        
        Log.d(LOG_TAG , "onCreateDialog mYear : "+mYear+" mMonth : "+mMonth+" mDay : "+mDay);
        // If the stored values are rejected with IllegalArgumentException, the dialog is rebuilt
        // on today's date instead.
        try{
        	return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay);
        }catch(IllegalArgumentException e){
        	Log.e(LOG_TAG, "DatePickerDialog error" , e);
        	return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }
    
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	Log.d(LOG_TAG , "onDateSet year : "+year+" monthOfYear : "+monthOfYear+" dayOfMonth : "+dayOfMonth);
    	String selectedDate = formatDate(year, monthOfYear, dayOfMonth);
    	
    	Native.SendSystemUIEvent("_setValue", selectedDate);
    }
    
	@Override    
	public void onCancel(DialogInterface dialog) {
		Log.d(LOG_TAG , "onCancel");
		super.onCancel(dialog);
		
	}
	
	/**
	 * Reads fixed slices: four digits of year, then two of month, then two of day. A short string
	 * or a non-digit slice is printed and stops the parse, so fields already assigned keep their
	 * values and the rest stay at their previous values.
	 */
	private void setDate(String value){
		try {
			final int YEARLEN = 4;
			final int MONTHLEN = 2;
			final int DAYLEN = 2;
			String strYear =null;
			String strMonth=null;
			String strDay=null;
			
			strYear = value.substring(0, YEARLEN);
			strMonth = value.substring(YEARLEN,YEARLEN+MONTHLEN);
			strDay = value.substring(YEARLEN+MONTHLEN,YEARLEN+MONTHLEN+DAYLEN);
			
			year = Integer.parseInt(strYear);
			month = Integer.parseInt(strMonth);
			day = Integer.parseInt(strDay);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}
	}
	
	// builds a yyyyMMdd string from the picker's zero-based month
	private String formatDate(int year, int monthOfYear, int dayOfMonth){
		String mYear = String.valueOf(year);
		String mMonth = null;	
		String mDay = null;
		// Month index 0 becomes "01" and day 5 becomes "05", so the result always has two-digit
		// month and day fields.
		int month = monthOfYear+1;
		int day = dayOfMonth;
		
		if(month<10){
			mMonth = "0"+String.valueOf(month);
		}else{
			mMonth = String.valueOf(month);
		}
		
		if(day<10){
			mDay = "0"+String.valueOf(day);
		}else{
			mDay = String.valueOf(day);
		}
		
		String params = mYear+mMonth+mDay;
		return params;
	}
	
	/**
	 * "undefined", "null" (in any case), an empty string and a null value all count as having no
	 * date.
	 */
	private boolean hasDateValue(String value){
		if(dateValue != null && !dateValue.equalsIgnoreCase("undefined")&&!dateValue.equals("")&&!dateValue.equalsIgnoreCase("null")) {
			return true;
		}else return false;
	}
}
