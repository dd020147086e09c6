package com.talreto.light.android.widget;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handy little class for keeping timestamps and displaying them as strings.
 */
public class TimeStamp {
	/**
	 * Defaults to the moment of construction.
	 */
	private Date date = new Date();
	
	/**
	 * Constructs a new timestamp object using the current time as a value.
	 */
	public TimeStamp (){
		
	}
	
	/**
	 * Constructs a new timestamp object using the value passed to it.
	 * @param value the timestamp stored in milliseconds.
	 */
	public TimeStamp (long value){
		date = new Date(value);
	}

	/**
	 * Convert a string in "dd/MM/yyyy HH:mm:ss" format to a time stamp object.
	 * Unparseable input yields the epoch.
	 */
	public static TimeStamp parseDate(String time) {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. It
		// uses the default locale and time zone.
		TimeStamp t = new TimeStamp();
		try {
			// Catching Throwable also covers null input, which therefore yields the epoch.
			t.date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(time);
		} catch (Throwable th) {
			t.date = new Date(0);
		}
		return t;
	}	
	/**
	 * Compare this time stamp with <code>other</code>.
	 * @param other the time stamp to be comparing against.
	 * @return 1 if this timestamp is ahead of other, 0 if both timestamps are equal, -1 if this timestamp is less than the other.
	 */
	public int compareWith(TimeStamp other) {
		return this.date.compareTo( other.date );
	}
	
	/**
	 * Formats the date as "dd/MM/yyyy HH:mm:ss".
	 * @return the date in a readable format.
	 */
	public String formatDate() {
		// Precision is one second. Milliseconds are dropped, so a parsed copy of formatDate() can
		// compare lower than the original.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
	}
	
	/**
	 * Same format as {@link #formatDate()}, for display.
	 */
	@Override
	public String toString() { 
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
	}
}
