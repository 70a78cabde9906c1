/*
 * Plain value holder for one time window, with a field-by-field copy and a readable string form.
 */
package com.weldanor.potati.security.data.model;

/**
 * One allowed time window of the child. day indexes pref_time_plan_days (0 every day, 1 weekdays,
 * 2 weekend, 3 to 9 Monday to Sunday); start and end are minutes since midnight.
 */
public class TimePlanVO {
	private int day;
	private int start;
	private int end;

	public TimePlanVO() {
		// All zero: every day, with start and end both at midnight.
		this.day = 0;
		this.start = 0;
		this.end = 0;
	}

	public TimePlanVO(int day, int start, int end) {
		this.day = day;
		this.start = start;
		this.end = end;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * All fields are primitives, so the copy shares nothing with the original.
	 */
	@Override
	public TimePlanVO clone() {
		return new TimePlanVO(this.day, this.start, this.end);
	}

	@Override
	public String toString() {
		// For example new TimePlanVO(1, 480, 1020) prints TimePlanVO: 1, 480, 1020, which is
		// weekdays from 8:00 to 17:00.
		return getClass().getSimpleName() + ": " + day + ", " + start + ", " + end;
	}
}
