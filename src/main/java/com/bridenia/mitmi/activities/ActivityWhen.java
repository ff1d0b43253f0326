/*
 * Lets the user pick a start and an end time for the activity being created or edited, using three
 * wheels: a day offset from today, an hour and a minute. Two tappable panels decide which time the
 * wheels drive. A change on any wheel calls setStartTime or setEndTime, which rebuild that Date
 * from the wheel positions, refresh the labels, and enable the accept button only when the end
 * lies after both the start and the present moment. Accepting writes both times as epoch seconds
 * into the shared CreateActivity.activityCreated object and returns a result to the caller, or to
 * the parent activity when there is one.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.SerializeObjects;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class ActivityWhen extends Activity {

	private TextView textViewActivityWhenStart;
	private TextView textViewActivityWhenEnd;
	private LinearLayout linearLayoutActivityWhenStartDate;
	private LinearLayout linearLayoutActivityWhenEndDate;
	/**
	 * Both flags come from intent extras and stay false when the intent carries no extras.
	 */
	private boolean fromEditPlan;
	private boolean editActivity;
	
	/**
	 * The selected item index is the number of days after today, as built by DayArrayAdapter.
	 */
	private WheelView day;
	private WheelView hours;
	private WheelView mins;

	/**
	 * Holds the moment the screen was created. Every day offset and the edit-mode day search work
	 * on clones of it, so the instance itself is never moved.
	 */
	private Calendar mCalendar;
	private Button buttonAccept;
	
	/**
	 * Each stays null until the matching set method first runs. The accept button stays disabled
	 * while either is null.
	 */
	private Date timeStart;
	private Date timeEnd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		getWindow();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_when);
		
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			editActivity = getIntent().getBooleanExtra("editActivity", false);
			fromEditPlan = getIntent().getBooleanExtra("fromEditPlan", false);
		}
        
		textViewActivityWhenStart = (TextView) findViewById(R.id.textViewActivityWhenStart);
		textViewActivityWhenEnd = (TextView) findViewById(R.id.textViewActivityWhenEnd);
		
		linearLayoutActivityWhenStartDate = (LinearLayout) findViewById(R.id.linearLayoutActivityWhenStartDate);
		// The start panel begins selected, so the first wheel moves edit the start time.
		linearLayoutActivityWhenStartDate.setSelected(true);
		linearLayoutActivityWhenStartDate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Tapping the already selected panel does nothing; otherwise selection moves here
				// and the end panel is cleared, so at most one panel is selected.
				if (!linearLayoutActivityWhenStartDate.isSelected())
				{
					linearLayoutActivityWhenStartDate.setSelected(true);
					linearLayoutActivityWhenEndDate.setSelected(false);
				}
			}
		});

		linearLayoutActivityWhenEndDate = (LinearLayout) findViewById(R.id.linearLayoutActivityWhenEndDate);
		linearLayoutActivityWhenEndDate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!linearLayoutActivityWhenEndDate.isSelected())
				{
					linearLayoutActivityWhenEndDate.setSelected(true);
					linearLayoutActivityWhenStartDate.setSelected(false);
				}
			}
		});

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	    // The shared object can be null when the process was restarted. A non-empty saved string
	    // is deserialized; otherwise a fresh Activities is used.
	    if (CreateActivity.activityCreated == null)
	    {
	    	String string = prefs.getString("CreateActivity.activityCreated", "");
	    	if (!string.equals("")) CreateActivity.activityCreated = (Activities) SerializeObjects.stringToObject(string);
	    	else CreateActivity.activityCreated = new Activities();
	    }
		
		buttonAccept = (Button) findViewById(R.id.buttonActivityWhenAccept);
		// The button stays disabled until setStartTime or setEndTime finds a valid range.
		buttonAccept.setEnabled(false);
		buttonAccept.setTextColor(Color.parseColor("#4b4b4b"));
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Date milliseconds are cut to whole seconds, e.g. 1,700,000,000,123 ms becomes
				// 1,700,000,000 s.
				long startDate = timeStart.getTime() / 1000L;
				long endDate = timeEnd.getTime() / 1000L;
				
				CreateActivity.activityCreated.setStart(startDate);
				CreateActivity.activityCreated.setEnd(endDate);
				
			    Intent closeMain = new Intent();
	            Bundle bundle = new Bundle();
	            
	            // Dates are returned only for the future check-in or edit-plan flows. dateInterval
	            // is the span in seconds, e.g. 3600 for the default one-hour span.
	            if (ActivityWhenSelection.futureCheckin || fromEditPlan)
	            {
	            	bundle.putLong("startDate", startDate);
	            	bundle.putLong("endDate", endDate);
	            	bundle.putBoolean("fromFuture", true);
	            	bundle.putDouble("dateInterval", endDate - startDate);
	            }
	            
	            if (editActivity)
	            {
	            	bundle.putBoolean("edit", true);
	            }

	            closeMain.putExtras(bundle);
				
		        // When this screen is hosted inside a parent activity, the result must be set on
		        // the parent to reach the caller.
		        if (getParent() == null) setResult(Activity.RESULT_OK, closeMain);
		        else getParent().setResult(Activity.RESULT_OK, closeMain);
				finish();
			}
		});
		
		mCalendar = Calendar.getInstance(Locale.getDefault());
        
        day = (WheelView) findViewById(R.id.day);
        hours = (WheelView) findViewById(R.id.hour);
        mins = (WheelView) findViewById(R.id.mins);
        
        // Values are zero-padded to two digits. The wheel is cyclic, so scrolling past 23 wraps to
        // 0.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);
        hours.addChangingListener(new OnWheelChangedListener() {
			
			public void onChanged(WheelView arg0, int arg1, int arg2) {
				// Routes the change to whichever panel is selected; with neither selected, the
				// change is ignored.
				if (linearLayoutActivityWhenStartDate.isSelected()) setStartTime();
				else if (linearLayoutActivityWhenEndDate.isSelected()) setEndTime(); 
			}
		});
        
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);
        mins.addChangingListener(new OnWheelChangedListener() {
			
			public void onChanged(WheelView arg0, int arg1, int arg2) {
				if (linearLayoutActivityWhenStartDate.isSelected()) setStartTime();
				else if (linearLayoutActivityWhenEndDate.isSelected()) setEndTime(); 
			}
		});
        
        // The hour and minute wheels start at the current time, and the day wheel stays on item 0,
        // today.
        hours.setCurrentItem(mCalendar.get(Calendar.HOUR_OF_DAY));
        mins.setCurrentItem(mCalendar.get(Calendar.MINUTE));
        
        day.setViewAdapter(new DayArrayAdapter(this, mCalendar));
        day.addChangingListener(new OnWheelChangedListener() {
			
			public void onChanged(WheelView arg0, int arg1, int arg2) {
				if (linearLayoutActivityWhenStartDate.isSelected()) setStartTime();
				else if (linearLayoutActivityWhenEndDate.isSelected()) setEndTime(); 
			}
		});

        // In edit mode, the wheels are moved to the stored start time.
        if (editActivity)
        {
            Calendar mCalendar2 = (Calendar) mCalendar.clone();
            mCalendar2.setTimeInMillis(CreateActivity.activityCreated.getStart() * 1000L);

            int startHour = mCalendar2.get(Calendar.HOUR_OF_DAY);
            int startMinute = mCalendar2.get(Calendar.MINUTE);

            // Counts whole calendar days from now to the stored start. For example, from Monday
            // 10:00 to a start on Wednesday 09:00, the probe steps to Tuesday 10:00 and then
            // Wednesday 10:00, which is no longer before the start, giving 2. A start that is not
            // after now gives 0.
            int offsetDay = 0;
            Calendar probe = (Calendar) mCalendar.clone();
            while (probe.before(mCalendar2) && (probe.get(Calendar.YEAR) != mCalendar2.get(Calendar.YEAR) || probe.get(Calendar.DAY_OF_YEAR) != mCalendar2.get(Calendar.DAY_OF_YEAR)))
            {
                probe.add(Calendar.DAY_OF_YEAR, 1);
                offsetDay++;
            }

    		day.setCurrentItem(offsetDay);
    		hours.setCurrentItem(startHour);
    		mins.setCurrentItem(startMinute);
        }
	}

	private class DayArrayAdapter extends AbstractWheelTextAdapter {
        // Index of the last day offered; today is item 0
        private final int daysCount = 364;
        
        protected DayArrayAdapter(Context context, Calendar calendar) {
            super(context, R.layout.time2_day, NO_RESOURCE);
            setItemTextResource(R.id.time2_monthday);
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {

            // The item index is used directly as a day offset from the creation moment.
            int day = index;
            Calendar newCalendar = (Calendar) mCalendar.clone();
            newCalendar.add(Calendar.DAY_OF_YEAR, day);

            View view = super.getItem(index, cachedView, parent);

            TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
            // Item 0 shows the localized "today" text in its own colour and leaves the weekday
            // blank. Other items show the weekday abbreviation and a day-month-year date.
            if (day == 0) weekday.setText("");
            else
            {
	            DateFormat format = new SimpleDateFormat("EEE");
	            weekday.setText(format.format(newCalendar.getTime()));
            }
            
            TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
            if (day == 0)
            {
            	monthday.setText(getApplicationContext().getResources().getString(R.string.textToday));
                monthday.setTextColor(0xFF0000F0);
            }
            else
            {
	            DateFormat format = new SimpleDateFormat("d MMM yyy");
	            monthday.setText(format.format(newCalendar.getTime()));
	            monthday.setTextColor(0xFF111111);
            }

            return view;
        }
        
        @Override
        public int getItemsCount() {
            // daysCount is the last index, so the wheel offers 365 days, from item 0 to item 364.
            return daysCount + 1;
        }
        
        @Override
        protected CharSequence getItemText(int index) {
            // The text is filled in getItem, so the base adapter is given no text.
            return "";
        }
    }

	private void setStartTime()
	{
		// The start is the creation day plus the wheel offset, at the chosen hour and minute. The
		// seconds and milliseconds of the creation moment are carried over.
		Calendar c = (Calendar) mCalendar.clone();
		c.add(Calendar.DAY_OF_YEAR, day.getCurrentItem());
		
		timeStart = c.getTime();
		timeStart.setHours(hours.getCurrentItem());
		timeStart.setMinutes(mins.getCurrentItem());

		// The end defaults to one hour after the start. Calendar.add rolls the date, so today at
		// 23:30 gives 00:30 on the next day.
		Calendar endCal = (Calendar) c.clone();
		endCal.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
		endCal.set(Calendar.MINUTE, mins.getCurrentItem());
		endCal.add(Calendar.HOUR_OF_DAY, 1);
		timeEnd = endCal.getTime();
		
		// The numbers are zero-padded by hand. The end label reuses the start minutes because
		// adding one hour leaves the minutes unchanged.
		String mins2 = mins.getCurrentItem() + "";
		if (mins.getCurrentItem() < 10) mins2 = "0" + mins.getCurrentItem();

		String hour2 = hours.getCurrentItem() + "";
		String hour3 = timeEnd.getHours() + "";
		if (hours.getCurrentItem() < 10) hour2 = "0" + hours.getCurrentItem();
		if (timeEnd.getHours() < 10) hour3 = "0" + timeEnd.getHours();
		
		String dateStart;		
		if (day.getCurrentItem() == 0)
			dateStart = getApplicationContext().getResources().getString(R.string.textToday);
		else
		{
            DateFormat format = new SimpleDateFormat("d MMM yyy");
            DateFormat format2 = new SimpleDateFormat("EEE");
			dateStart = format2.format(c.getTime()) + " " + format.format(c.getTime());
		}

		String dateEnd;		
		// The end shows "today" only when it stays on day 0 without passing midnight. At hour 23
		// the hour check fails, and the label shows the formatted next-day date from endCal.
		if (day.getCurrentItem() == 0 && (hours.getCurrentItem() + 1) < 24)
			dateEnd = getApplicationContext().getResources().getString(R.string.textToday);
		else
		{
            DateFormat format = new SimpleDateFormat("d MMM yyy");
            DateFormat format2 = new SimpleDateFormat("EEE");
			dateEnd = format2.format(endCal.getTime()) + " " + format.format(endCal.getTime());
		}

		textViewActivityWhenStart.setText(dateStart + ", " + hour2 + ":" + mins2);
		textViewActivityWhenEnd.setText(dateEnd + ", " + hour3 + ":" + mins2);

		// The button is enabled only when the end is after the start and still in the future.
		Date now = new Date(System.currentTimeMillis());
		if (timeStart != null && timeEnd != null && timeEnd.getTime() > timeStart.getTime() && timeEnd.getTime() > now.getTime())
		{
			buttonAccept.setEnabled(true);
			buttonAccept.setTextColor(Color.parseColor("#567891"));
		}
		else
		{
			buttonAccept.setEnabled(false);
			buttonAccept.setTextColor(Color.parseColor("#4b4b4b"));
		}
	}

	private void setEndTime()
	{
		// Only the end moves here. timeStart keeps its value from the last setStartTime, and if
		// the start was never set it stays null, which keeps the button disabled.
		Calendar c = (Calendar) mCalendar.clone();
		c.add(Calendar.DAY_OF_YEAR, day.getCurrentItem());
		
		timeEnd = c.getTime();
		timeEnd.setHours(hours.getCurrentItem());
		timeEnd.setMinutes(mins.getCurrentItem());

		String mins2 = mins.getCurrentItem() + "";
		if (mins.getCurrentItem() < 10) mins2 = "0" + mins.getCurrentItem();

		String hour2 = hours.getCurrentItem() + "";
		if (hours.getCurrentItem() < 10) hour2 = "0" + hours.getCurrentItem();
		
		String dateEnd;		
		// Unlike setStartTime, only the day offset decides the "today" label here, because the end
		// comes straight from the wheels.
		if (day.getCurrentItem() == 0)
		{
			dateEnd = getApplicationContext().getResources().getString(R.string.textToday);
		}
		else
		{
            DateFormat format = new SimpleDateFormat("d MMM yyy");
            DateFormat format2 = new SimpleDateFormat("EEE");
			dateEnd = format2.format(c.getTime()) + " " + format.format(c.getTime());
		}

		textViewActivityWhenEnd.setText(dateEnd + ", " + hour2 + ":" + mins2);

		Date now = new Date(System.currentTimeMillis());
		// This is the same validity rule as in setStartTime, so moving the end before the start or
		// into the past disables accepting.
		if (timeStart != null && timeEnd != null && timeEnd.getTime() > timeStart.getTime() && timeEnd.getTime() > now.getTime())
		{
			buttonAccept.setEnabled(true);
			buttonAccept.setTextColor(Color.parseColor("#567891"));
		}
		else
		{
			buttonAccept.setEnabled(false);
			buttonAccept.setTextColor(Color.parseColor("#4b4b4b"));
		}
	}
}
