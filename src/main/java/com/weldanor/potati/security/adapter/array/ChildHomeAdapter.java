/*
 * Fills the cells of the child's launcher grid from an array of packages, reusing recycled cells
 * through a holder stored in each view's tag.
 */
package com.weldanor.potati.security.adapter.array;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.PackageVO;

/**
 * Grid of the applications the child may launch: each cell shows the icon and the label.
 */
public class ChildHomeAdapter extends ArrayAdapter<PackageVO> {
	
	private Context context;
	private int layoutResourceId;
	private PackageVO[] data = null;
	
	public ChildHomeAdapter(Context context, int layoutResourceId, PackageVO[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View row = convertView;
		// Reads the array given at construction, so position must be below its length.
		PackageVO p = data[position];
		PackageHolder holder = null;
	
		if(row == null) {
			// The context must be an Activity, since its layout inflater is taken through a cast.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PackageHolder();
		
			holder.image = (ImageView)row.findViewById(R.id.image);
			holder.title = (TextView)row.findViewById(R.id.title);
			
			// The holder is kept in the tag so a recycled cell skips the two lookups.
			row.setTag(holder);
		} else {
			holder = (PackageHolder)row.getTag();
		}
	
		// Label and icon are set on every call, so a reused cell never keeps the previous package.
		holder.title.setText(p.getLabel());
		holder.image.setImageDrawable(p.getIcon());
		
		return row;
	}
	
	static class PackageHolder {
		public ImageView image;
		public TextView title;
	}
}
