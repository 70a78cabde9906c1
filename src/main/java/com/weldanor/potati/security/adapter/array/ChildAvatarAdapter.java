/*
 * Shows avatar rows, each with a name and a picture. When the avatar id is above zero, the id
 * indexes the avatars_bodies string array. A non-empty name there resolves to a bundled drawable.
 * An empty name falls back to the remote medium picture through RemoteImageCacheManager, and the
 * row holder receives the load callbacks. An id of zero or below shows avatar_male.
 */
package com.weldanor.potati.security.adapter.array;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.AvatarVO;
import com.weldanor.potati.security.data.model.ImageInfoVO;
import com.weldanor.potati.security.listener.ICacheListener;
import com.weldanor.potati.security.manager.RemoteImageCacheManager;

public class ChildAvatarAdapter extends ArrayAdapter<AvatarVO> {
	
	private Context context;
	private int layoutResourceId;
	private AvatarVO[] avatars = null;
	
	public ChildAvatarAdapter(Context context, int layoutResourceId, AvatarVO[] items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.avatars = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View row = convertView;
		PackageHolder holder = null;
	
		if(row == null) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new PackageHolder();
		
			holder.image = (ImageView)row.findViewById(R.id.image);
			holder.title = (TextView)row.findViewById(R.id.title);
			
			
			row.setTag(holder);
		} else {
			holder = (PackageHolder)row.getTag();
		}
	
		holder.title.setText(getAvatarName(position));
		
		int imageResourceId = 0;
		// Only the image last asked for this row may set its picture.
		holder.request = null;
		int avatarId = getAvatarId(position);
		if (avatarId > 0) {
			// The id indexes the array directly, so it must be below the array length, or an
			// ArrayIndexOutOfBoundsException is thrown.
			String resourceName = context.getResources().getStringArray(R.array.avatars_bodies)[avatarId];
			if (!TextUtils.isEmpty(resourceName)) {
				// getIdentifier returns 0 when no drawable has that name, so the image is not set
				// below and the row keeps its previous picture.
				imageResourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
			} else {
				// No bundled drawable: fall back to the remote image, if any
				String cacheImageUrl = getAvatarImage(position);
				if (!TextUtils.isEmpty(cacheImageUrl)) {
					// The holder goes in with the URL. The callbacks later compare the returned
					// object against request by identity, so a recycled row ignores results meant
					// for an earlier item.
					ImageInfoVO imageInfo = new ImageInfoVO(holder, cacheImageUrl);
					holder.request = imageInfo;
					Bitmap bitmap = RemoteImageCacheManager.getInstance(context.getApplicationContext()).getImage(imageInfo);
					// A null bitmap clears the image until the callback sets it.
					if (bitmap != null) {
						holder.image.setImageBitmap(bitmap);
					} else {
						holder.image.setImageDrawable(null);
					}
				} else {
					// With no URL, the failure path runs directly. Both request and the argument
					// are null, so the identity check passes: avatar_male is shown and a null URL
					// is logged.
					holder.onCacheLoadingFailure(null, null);
				}
			}
		} else {
			imageResourceId = R.drawable.avatar_male;
		}
		
		// Zero means a remote image or the failure path has already handled the picture.
		if (imageResourceId > 0) {
			holder.image.setImageResource(imageResourceId);
		}
		
		return row;
	}
	
	@Override
	public int getPosition(AvatarVO item) {
		int nbItem = avatars.length;
		for (int _i=0; _i<nbItem; ++_i) {
			if (avatars[_i].code.equals(item.code)) {
				return _i;
			}
		}
		
		return super.getPosition(item);
	}
	
	public int getAvatarId(int position) {
		return avatars[position].id;
	}

	public String getAvatarCode(int position) {
		return avatars[position].code;
	}
	
	public String getAvatarName(int position) {
		return avatars[position].name;
	}

	public String getAvatarImage(int position) {
		// Returns the URL of the first media whose key is avatar.picture.medium, or null when
		// there is none.
		int nbMedia = avatars[position].medias.size();
		for (int _i=0; _i<nbMedia; ++_i) {
			if (avatars[position].medias.get(_i).key.equals("avatar.picture.medium")) {
				return avatars[position].medias.get(_i).url;
			}
		}
		
		return null;
	}
	
	static class PackageHolder implements ICacheListener {
		public ImageView image;
		public TextView title;
		public ImageInfoVO request;

		@Override
		public void onCacheLoadingSuccess(ImageInfoVO imageInfo, Bitmap bitmap) {
			// A bitmap for a request this row no longer shows is dropped.
			if (imageInfo == request)
				image.setImageBitmap(bitmap);
		}

		@Override
		public void onCacheLoadingFailure(Throwable t, ImageInfoVO imageInfo) {
			Log.e(getClass().getSimpleName(), "Error loading avatar image: "+(imageInfo != null ? imageInfo.imageUrl : null));
			// The fallback picture is applied only to the current request.
			if (imageInfo == request)
				image.setImageResource(R.drawable.avatar_male);
		}
		
	}
	
}
