/*
 * Shows the child profile menu. The AVATARS row shows the child's avatar above its title, and the
 * BACKGROUND row shows a color picker. Each title is upper-cased in the default locale. No other
 * position sets an icon, so a recycled row at such a position keeps its previous one.
 */
package com.weldanor.potati.security.adapter.array;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ChildUserVO;

import java.util.Locale;

public class ChildProfileAdapter extends ArrayAdapter<String> {
	
	public static final int AVATARS = 0;
	public static final int BACKGROUND = 1;
	
	private Context context;
	private int layoutResourceId;
	private ChildUserVO child = null;
	private String[] data = null;
	
	public ChildProfileAdapter(Context context, int textViewResourceId, String[] data, ChildUserVO child) {
		super(context, textViewResourceId, data);
		this.layoutResourceId = textViewResourceId;
		this.context = context;
		this.data = data;
		this.child = child;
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
	
		Locale l = Locale.getDefault();
		switch (position) {
			case AVATARS:
			{
				// A gender above 1 picks avatar_female. A null child or a gender of 1 or below
				// picks avatar_male.
				int resource = (child!=null && child.gender>1) ? R.drawable.avatar_female : R.drawable.avatar_male;
				
				if (child!=null && child.avatar!=null && child.avatar.id>0) {
					// The avatar id indexes the array directly, so it must be below the array
					// length.
					String resourceName = context.getResources().getStringArray(R.array.avatars_bodies)[child.avatar.id];
					if (!TextUtils.isEmpty(resourceName)) {
						// getIdentifier returns 0 for an unknown name, and 0 leaves the top
						// drawable empty.
						resource = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
					}
				}
				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, resource, 0, 0);
				break;
			}
			case BACKGROUND:
			{
				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.color_picker, 0, 0);
				break;
			}
		}
		holder.title.setText(data[position].toUpperCase(l));
		
		return row;
	}
	
	static class PackageHolder {
		public TextView title;
	}
}
