/*
 * Lists packages with an icon, label, version and checkbox. values holds component-name strings.
 * In normal mode a checked row means its name is in values. With inverse set, a checked row means
 * its name is absent. getView recomputes each row's check from values. A row click flips the
 * check, sends an analytics event, and adds or removes the name, so values stays in step with what
 * the user sees.
 */
package com.weldanor.potati.security.adapter.array;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.util.pkg.ComponentUtil;

import java.util.HashSet;
import java.util.Set;

public class PackagesSelectionAdapter extends ArrayAdapter<PackageVO> {
	
	private Context context;
	private int layoutResourceId;
	private PackageVO[] data = null;
	private Set<String> values = null;
	private boolean inverse;
	
	public PackagesSelectionAdapter(Context context, int layoutResourceId, PackageVO[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		// Starts with an empty set, so every row begins unchecked unless inverse is set.
		this.values = new HashSet<String>();
		this.inverse = false;
	}
	
	public PackagesSelectionAdapter(Context context, int layoutResourceId, PackageVO[] data, Set<String> values) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		// Copies the caller's set into a new one, so later changes to either set do not affect the
		// other.
		this.values = new HashSet<String>();
		this.values.addAll(values);
		this.inverse = false;
	}
	
	public PackagesSelectionAdapter(Context context, int layoutResourceId, PackageVO[] data, Set<String> values, boolean inverse) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.values = new HashSet<String>();
		this.values.addAll(values);
		this.inverse = inverse;
	}
	
	/**
	 * values is left unchanged; only the meaning of a check changes, and it shows when rows are
	 * next drawn.
	 */
	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	/**
	 * Returns the live set, so changes made through it affect later rows and clicks.
	 */
	public Set<String> getValues() {
		return values;
	}
	
	/**
	 * Replaces the current entries. Visible rows change only when getView next runs.
	 */
	public void setValues(Set<String> values) {
		this.values.clear();
		this.values.addAll(values);
	}

	static class PackageHolder {
		public ImageView image;
		public TextView title;
		public TextView subtitle;
		public CheckBox checkBox;
		/**
		 * Stored per row so the shared click listener knows which entry to add or remove.
		 */
		public String componentName;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View row = convertView;
		boolean isValue = false;
		PackageVO p = data[position];
		PackageHolder holder = null;
	
		if(row == null) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			row.setClickable(true);
			holder = new PackageHolder();
		
			holder.image = (ImageView)row.findViewById(R.id.image);
			holder.title = (TextView)row.findViewById(R.id.title);
			holder.subtitle = (TextView)row.findViewById(R.id.subtitle);
			holder.checkBox = (CheckBox)row.findViewById(R.id.checkBox);
 			// The checkbox ignores taps, so the single row listener set below handles every
 			// toggle.
 			holder.checkBox.setClickable(false);
 			
 			row.setOnClickListener(convertViewClickListener);
 			
			row.setTag(holder);
		} else {
			holder = (PackageHolder)row.getTag();
		}
	
		holder.title.setText(p.getLabel());
		holder.subtitle.setText(p.getVersionName());
		holder.image.setImageDrawable(p.getIcon());
		// The row's key into values, refreshed each time a recycled row is rebound.
		holder.componentName = ComponentUtil.componentNameToString(p);
		
		// For example, with values {x} and inverse true, the row for x is drawn unchecked and
		// every other row checked.
		if (inverse)
			isValue = !values.contains(holder.componentName);
		else
			isValue = values.contains(holder.componentName);
		
		holder.checkBox.setChecked(isValue);
		row.setSelected(isValue);
		
		return row;
	}
	
 	View.OnClickListener convertViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PackageHolder holder = (PackageHolder)v.getTag();
			// The new state is the opposite of the box's current state.
			boolean isAuthorised = holder.checkBox.isChecked()? false : true;
			holder.checkBox.setChecked(isAuthorised);
			v.setSelected(isAuthorised);
			
			EasyTracker easyTracker = EasyTracker.getInstance(getContext());
			
			// The name is added when checked without inverse, or when unchecked with inverse. For
			// example, with inverse on, unchecking a row adds its name and logs authorized,
			// matching how getView reads values.
			if ((isAuthorised&&!inverse) || (!isAuthorised&&inverse)) {
				easyTracker.send(MapBuilder.createEvent("application", "authorized", holder.componentName, null).build());
				values.add(holder.componentName);
			} else {
				easyTracker.send(MapBuilder.createEvent("application", "forbidden", holder.componentName, null).build());
				values.remove(holder.componentName);
			}
		}
 		
 	};
	
}
