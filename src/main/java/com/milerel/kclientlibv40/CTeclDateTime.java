/*
 * Lets the user pick a date, a time or both, chosen by the boolean extras "m_useDate" and
 * "m_useTime"; an unused picker is removed from the layout and its field set to null. Dates are
 * passed as yyyyMMdd strings in "m_dateVal" and times as HHmm00 strings in "m_timeVal", both on
 * the way in and on the way out. OK writes only the values of the pickers still present into the
 * launching intent and returns RESULT_OK; any other exit reports RESULT_CANCELED.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cds.CDS.ePickingLite.R;

public class CTeclDateTime extends Activity {
	DatePicker datePicker;
	TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctecldatetime);
		final Intent inIntent = getIntent();
		
		Button btn = (Button)findViewById(R.id.CTeclDateTime_btnOK);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = getIntent();			
        		// A null picker means it was removed in onCreate, so its extra is not written and
        		// any value the caller passed in comes back unchanged.
        		if (datePicker != null) {
        			// Clearing focus lets a value still being typed into the picker's fields be
        			// applied before it is read.
        			datePicker.clearFocus();
        			// getMonth is zero-based, so 1 is added; for example, month index 0 is written
        			// as "01" by padLeft with width 2.
        			intent.putExtra("m_dateVal", CUtil.padLeft(datePicker.getYear(),4) + CUtil.padLeft(datePicker.getMonth()+1, 2) + CUtil.padLeft(datePicker.getDayOfMonth(), 2));
        		}	
        		if (timePicker != null) {
        			timePicker.clearFocus();
        			// Seconds are always written as "00", because the picker has no seconds.
        			intent.putExtra("m_timeVal", CUtil.padLeft(timePicker.getCurrentHour(), 2) + CUtil.padLeft(timePicker.getCurrentMinute(), 2) + "00");        			
        		}
				CTeclDateTime.this.setResult(Activity.RESULT_OK, intent);
				finish();
        	}
        });
		String s = inIntent.getStringExtra("m_kbTranslationOk");
		if (!s.equals("")) btn.setText(s);
		
		btn = (Button)findViewById(R.id.CTeclDateTime_btnCancel);
		btn.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		CTeclDateTime.this.setResult(Activity.RESULT_CANCELED, getIntent());
        		finish();
        	}
        });
		s = inIntent.getStringExtra("m_kbTranslationCancel");
		if (!s.equals("")) btn.setText(s);
		
		setTitle(inIntent.getStringExtra("m_title"));
		
		boolean useDate = inIntent.getBooleanExtra("m_useDate", false);
		datePicker = (DatePicker)findViewById(R.id.CTeclDateTime_DatePicker);
		// Removing the view hides the unused picker, and setting the field to null tells the OK
		// handler to skip it.
		if (!useDate) {
			((LinearLayout) datePicker.getParent()).removeView(datePicker);
			datePicker = null;
		} else {
			String currDate = inIntent.getStringExtra("m_dateVal");
			if (currDate != null && !currDate.equals("")) {
	    		try {
					// The date is read from characters 0-3, 4-5 and 6-7, and 1 is subtracted from
					// the month for the zero-based picker; if parsing throws, the picker keeps its
					// default date.
					datePicker.updateDate(CUtil.StringToInt(CUtil.Left(currDate,4)), CUtil.StringToInt(CUtil.midString(currDate,4,2)) - 1, CUtil.StringToInt(CUtil.midString(currDate,6,2)));
				} catch (Exception ex) {
					// a malformed date leaves the picker at its default
				}
			}
		}
		
		boolean useTime = inIntent.getBooleanExtra("m_useTime", false);
		timePicker = (TimePicker)findViewById(R.id.CTeclDateTime_TimePicker);
		if (!useTime) {
			((LinearLayout) timePicker.getParent()).removeView(timePicker);
			timePicker = null;
		} else {
			// With the 24-hour view, getCurrentHour returns 0-23, which matches the two-digit hour
			// written on OK.
			timePicker.setIs24HourView(true);
			// Stays true unless both setters succeed, so a missing, empty or failing time falls
			// back to the current time.
			boolean initToday = true;
			String currTime = inIntent.getStringExtra("m_timeVal");
			if (currTime != null && !currTime.equals("")) {
				try {
					timePicker.setCurrentHour(CUtil.StringToInt(CUtil.Left(currTime,2)));
					timePicker.setCurrentMinute(CUtil.StringToInt(CUtil.midString(currTime,2,2)));
					initToday = false;
	    		} catch (Exception ex) {
	    			// a malformed time falls back to the current time below
	    		}
			}
			if (initToday) {
				StringHolder currDateTime = new StringHolder("");
				// Only the filled holder is used: its first two characters become the hour and the
				// next two the minute.
				CUtil.getCurrentDateTime(null, currDateTime);				
				timePicker.setCurrentHour(CUtil.StringToInt(CUtil.Left(currDateTime.value,2)));
				timePicker.setCurrentMinute(CUtil.StringToInt(CUtil.midString(currDateTime.value,2,2)));
			}
		}
		
		// This default result makes leaving without OK, for example with Back, report
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED, inIntent);
	}
}
