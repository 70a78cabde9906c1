/*
 * Wraps an array of media items under the JSON key "array", with indexed reads and appending.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MediaCollectionVO {

	@SerializedName("array")
	public MediaVO[] medias = new MediaVO[0];

	public MediaCollectionVO(MediaVO[] medias) {
		this.medias = medias;
	}

	public MediaCollectionVO() {
	}

	/**
	 * Copies the array into a list, appends, then builds a new array, so each add takes time
	 * linear in size; the result is always true because at least one element is then present.
	 */
	public boolean add(MediaVO media) {
		List<MediaVO> lst = new ArrayList<MediaVO>();
		for (MediaVO obj : medias) {
			lst.add(obj);
		}
		lst.add(media);

		medias = lst.toArray(new MediaVO[lst.size()]);
		return size() > 0;
	}

	public MediaVO get(int id) {
		// Any index at or past size() gives null instead of throwing.
		return id < size() ? medias[id] : null;
	}

	public int size() {
		return medias.length;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": " + size();
	}
}
