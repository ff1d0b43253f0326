/*
 * Turns a timestamp in seconds into a short label whose detail depends on where it falls. It is
 * compared against midnight today, midnight tomorrow and the start of this week and next week, all
 * computed in the default zone. The result is a clock time near today, a weekday within the week,
 * or a day and month beyond that.
 */
package com.bridenia.mitmi.auxClases;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RelativeTime {

	public static String getRelativeTime(double timestampAux, boolean showPastHour, boolean changeTimeZone){
		try
		{
			// The value is scaled to milliseconds so it can be compared with currentTimeMillis; an
			// argument of 1000 seconds becomes 1,000,000 ms.
			double timestamp = timestampAux*1000;

			long now = System.currentTimeMillis();

			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			// The deprecated Date constructor, given the year less 1900, yields midnight at the
			// start of today in the default zone.
			Date dateToday = new Date(calendar.get(Calendar.YEAR) -1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			long tomorrow = calendar.getTimeInMillis();

			calendar = Calendar.getInstance (Locale.getDefault());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
			// Moves back to the locale's first weekday, so this value and the next one bracket the
			// current week.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
			long firstDayOfWeekTimestamp = calendar.getTimeInMillis();
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
			long firstDayOfNextWeekTimestamp = calendar.getTimeInMillis();

			SimpleDateFormat sdf;

			/* If timestamp is in the past */
			if (now > timestamp) {
				
				// A past timestamp after midnight today shows only the time. One earlier this week
				// shows the weekday, and anything older shows day and month. In both of those
				// cases the time is added only when showPastHour is true.
				if (timestamp > dateToday.getTime()) {
					sdf = new SimpleDateFormat("HH':'mm");

				} else  if (dateToday.getTime() > timestamp && timestamp >= firstDayOfWeekTimestamp && showPastHour == false) {
					sdf = new SimpleDateFormat("EEE");

				}

				else  if (dateToday.getTime() > timestamp && timestamp >= firstDayOfWeekTimestamp) {
					sdf = new SimpleDateFormat("EEE', 'HH':'mm");

				}

				else  if (showPastHour == false) {
					sdf = new SimpleDateFormat("d MMM");

				}else{
					sdf = new SimpleDateFormat("d MMM', 'HH':'mm");

				}
					
			}else{

				/* If before tomorrow */
                 if (timestamp < tomorrow) {
                     sdf = new SimpleDateFormat("HH':'mm");
                     
                 }

                 /* If within the current week */
                 else if (timestamp < firstDayOfNextWeekTimestamp) {
                     sdf = new SimpleDateFormat("EEE', 'HH':'mm");

                 }
                 
                 /* Last options when is a future date*/
                 else {
                     sdf = new SimpleDateFormat("d MMM', 'HH':'mm");
                }
			}

			// The zone changes only the rendered text, not the boundaries computed above.
			if (changeTimeZone) {
				sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			}
			// DateFormat.format accepts a Number and uses its long value as epoch milliseconds.
			return sdf.format(timestamp);

		} catch (Exception e) {
			// Any failure yields an empty string rather than an exception.
			try{
				e.printStackTrace();
				return "";
			}catch(Exception ex){
				ex.printStackTrace();
				return "";
			}
		}
	}
}
