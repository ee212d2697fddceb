/*
 * Contract for turning numeric values into Calendar times and a string into a location string.
 */
package com.sollezo.scheduleview.interfaces;

import java.util.Calendar;

public interface DateTimeLocationInterpreter {


	Calendar interpretTime(long x);

	Calendar interpretTime(int x, long y);

	String interpretLocation(String yMonth);

}
