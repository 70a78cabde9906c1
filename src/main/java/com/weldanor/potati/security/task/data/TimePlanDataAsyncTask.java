/*
 * Reads and writes the weekly time plan kept behind TimePlanProvider on a background thread, with
 * the operation chosen by the first parameter (50 to 53). Inserts and updates turn each
 * TimePlanVO's day, start and end into ContentValues and write them all in one bulk insert. An
 * update first empties the table, so it replaces the whole plan. Reads select rows for a given
 * date, for a list of day numbers or for everything, and return them as a TimePlanVO array. An
 * empty SparseArray makes the base class supply the result.
 */
package com.weldanor.potati.security.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.weldanor.potati.security.data.model.TimePlanVO;
import com.weldanor.potati.security.data.provider.TimePlanProvider;
import com.weldanor.potati.security.listener.IDataAsyncTaskListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class TimePlanDataAsyncTask extends AbstractDataAsyncTask {

	/* Query methods */
	public final static int QUERY_DELETE = 50;
	public final static int QUERY_INSERT = 51;
	public final static int QUERY_GET = 52;
	public final static int QUERY_UPDATE = 53;

	public TimePlanDataAsyncTask(Context context) {
		super(context);
	}

	public TimePlanDataAsyncTask(IDataAsyncTaskListener listener) {
		super(listener);
	}

	@Override
	protected SparseArray<Object> doInBackground(Object... params) {

		// Without an Integer first parameter the method is 0, which matches no case and ends in
		// the default log.
		int method = 0;
		if (params.length > 0 && params[0] instanceof Integer) {
			method = Integer.parseInt(params[0].toString());
		}

		SparseArray<Object> result = new SparseArray<Object>(1);

		switch (method) {
		case QUERY_DELETE: {
			// Stores the number of rows the provider reports as deleted; with no selection every
			// row goes.
			result.put(method,
					context.getContentResolver().delete(TimePlanProvider.CONTENT_URI, null, null));
			break;
		}
		case QUERY_UPDATE: {
			// No break here: after clearing the table, control falls into the insert case, so an
			// update replaces every stored row with the given ones.
			context.getContentResolver().delete(TimePlanProvider.CONTENT_URI, null, null);
		}
		case QUERY_INSERT: {
			TimePlanVO[] tvop = null;

			// Both a single TimePlanVO and an array are accepted; anything else, or an empty
			// array, leaves the result empty.
			if (params[1] instanceof TimePlanVO[]) {
				tvop = (TimePlanVO[]) params[1];
			} else if (params[1] instanceof TimePlanVO) {
				tvop = new TimePlanVO[1];
				tvop[0] = (TimePlanVO) params[1];
			}

			if (tvop != null && tvop.length > 0) {

				List<ContentValues> valuesList = new ArrayList<ContentValues>();

				for (TimePlanVO tvo : tvop) {
					ContentValues values = new ContentValues();
					values.put("day", tvo.getDay());
					values.put("start", tvo.getStart());
					values.put("end", tvo.getEnd());
					valuesList.add(values);
				}

				// Stores the row count that bulkInsert reports.
				result.put(method, context.getContentResolver().bulkInsert(TimePlanProvider.CONTENT_URI,
						valuesList.toArray(new ContentValues[valuesList.size()])));
			}
			break;
		}
		case QUERY_GET: {

			List<TimePlanVO> vops = new ArrayList<TimePlanVO>();

			Cursor cursor;
			// A DateTime selects the rows for that date's own day code plus the shared codes: a
			// Saturday (getDayOfWeek 6) gives day IN ( 0,2,8 ) and a Wednesday (3) gives 0,1,5.
			if (params.length > 1 && params[1] instanceof DateTime) {
				int dayOfWeek = ((DateTime) params[1]).getDayOfWeek();
				String days;
				// Every day is shifted by two (Monday 3 ... Sunday 9); Saturday and Sunday add the
				// weekend code, other days the weekdays code
				if (dayOfWeek == DateTimeConstants.SATURDAY || dayOfWeek == DateTimeConstants.SUNDAY) {
					days = "0,2," + String.valueOf(dayOfWeek + 2);
				} else {
					days = "0,1," + String.valueOf(dayOfWeek + 2);
				}
				cursor = context.getContentResolver().query(TimePlanProvider.CONTENT_URI, null,
						"day IN ( " + days + " )", null, null);
			} else if (params.length > 1 && params[1] instanceof Integer) {
				// One placeholder per day number, each bound to its own value
				String[] days = new String[params.length - 1];
				// Every parameter after the first is taken as a day, so params {52, 3, 4} bind "3"
				// and "4" to day IN ( ?, ? ).
				for (int i = 1; i < params.length; i++) {
					days[i - 1] = params[i].toString();
				}
				cursor = context.getContentResolver().query(TimePlanProvider.CONTENT_URI, null,
						"day IN ( " + getFixedLenPlaceHolder(params) + " )", days, null);
			} else {
				cursor = context.getContentResolver().query(TimePlanProvider.CONTENT_URI, null,
						null, null, null);
			}

			int count = 0;
			// count stays 0 for an empty cursor, so the loop below is skipped and nothing is
			// stored.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				count = cursor.getCount();
			}

			for (int i = 0; i < count && cursor.moveToPosition(i); i++) {

				TimePlanVO vop = new TimePlanVO();
				vop.setDay(cursor.getInt(cursor.getColumnIndex("day")));
				vop.setStart(cursor.getInt(cursor.getColumnIndex("start")));
				vop.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
				vops.add(vop);

			}
			cursor.close();

			// With no matching rows no entry is stored, so the base class result is returned
			// instead.
			if (vops.size() > 0) {
				result.put(method, vops.toArray(new TimePlanVO[vops.size()]));
			}

			break;
		}
		default: {
			Log.e(getClass().getSimpleName(), "Bad method id: " + params.toString());
		}
		}

		if (result.size() <= 0) {
			result = super.doInBackground(params);
		}
		return result;
	}

	/**
	 * Builds one "?" per element after the operation code, separated by commas: three elements
	 * give "?, ?" and a single element gives an empty string.
	 */
	private String getFixedLenPlaceHolder(Object[] params) {

		String sequence = "";

		for (int i = 1; i < params.length; i++) {
			if (i > 1) {
				sequence += ", ";
			}
			sequence += "?";
		}

		return sequence;
	}

}
