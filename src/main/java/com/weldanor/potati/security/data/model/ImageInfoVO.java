/*
 * Describes one image request: its url, target size, compression settings and an optional cache
 * listener. The url constructors reuse the url as id, and format stays null until it is set.
 */
package com.weldanor.potati.security.data.model;

import android.graphics.Bitmap;

import com.weldanor.potati.security.listener.ICacheListener;

public class ImageInfoVO {

	public String id = null;
	public String imageUrl = null;
	public int width = -1;
	public int height = -1;
	public int quality = 100;
	public Bitmap.CompressFormat format;
	public boolean sample = false;
	public ICacheListener listener = null;
	
	public ImageInfoVO(String url) {
		this.imageUrl = url;
		this.id = url;
	}
	
	public ImageInfoVO(ICacheListener listener, String url) {
		this.imageUrl = url;
		this.id = url;
		this.listener = listener;
	}
	
	public ImageInfoVO() {
	}
}
