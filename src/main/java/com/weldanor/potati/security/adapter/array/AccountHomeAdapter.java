/*
 * Builds the account home menu rows: each row shows its string in upper case with an icon above
 * it, and the row's position picks the icon. The four constants name positions 0 to 3, and
 * getDrawable maps each one to a drawable. The drawable lookup is static, so other code can pick
 * the same icon without an adapter. getView reuses recycled rows through a tag holder, so
 * findViewById runs only once per inflated row.
 */
package com.weldanor.potati.security.adapter.array;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldanor.potati.security.R;

import java.util.Locale;

public class AccountHomeAdapter extends ArrayAdapter<String> {
	
	private Context context;
	private int layoutResourceId;
	private String[] data = null;

	public static final int APPLICATIONS=0;
	public static final int TIME_CONTROL = 1;
	public static final int ACCOUNT = 2;
	public static final int CHILDREN = 3;
	
	public AccountHomeAdapter(Context context, int layoutResourceId, String[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/**
	 * Position 1 gives ic_clock, and any position outside 0 to 3 (such as 4 or -1) gives
	 * ic_launcher.
	 */
	public static int getDrawable(int position) {
		
		int resource;
		switch(position) {
			case APPLICATIONS:
			{
				resource = R.drawable.ic_package;
				break;
			}
			case TIME_CONTROL:
			{
				resource = R.drawable.ic_clock;
				break;
			}
			case ACCOUNT:
			{
				resource = R.drawable.ic_avatar_parent;
				break;
			}
			case CHILDREN:
			{
				resource = R.drawable.ic_avatar_potafootix;
				break;
			}
			default:
			{
				resource = R.drawable.ic_launcher;
				break;
			}
		}
		return resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View row = convertView;
		PackageHolder holder = null;
	
		if(row == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PackageHolder();
		
			holder.title = (TextView)row.findViewById(R.id.title);
 			
			row.setTag(holder);
		} else {
			holder = (PackageHolder)row.getTag();
		}
	
		// Upper-casing follows the device's default locale, so the result can differ between
		// locales.
		Locale l = Locale.getDefault();
		
		holder.title.setText(data[position].toUpperCase(l));
		// The second argument is the top drawable, so the icon sits above the text.
		holder.title.setCompoundDrawablesWithIntrinsicBounds(0, getDrawable(position), 0, 0);
		
		return row;
	}
	
	static class PackageHolder {
		public TextView title;
	}
}
