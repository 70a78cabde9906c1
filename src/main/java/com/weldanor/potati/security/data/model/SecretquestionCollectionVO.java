/*
 * Wraps a list of secret questions under the JSON key "array", with indexed access and a size.
 */
package com.weldanor.potati.security.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SecretquestionCollectionVO {

	@SerializedName("array")
	public List<SecretquestionVO> secretquestions = new ArrayList<SecretquestionVO>();
	
	public SecretquestionCollectionVO(List<SecretquestionVO> secretquestions) {
		this.secretquestions = secretquestions;
	}
	
	public SecretquestionCollectionVO() {}
	
	/**
	 * Returns Object, so callers must cast to SecretquestionVO; an index outside the list throws
	 * IndexOutOfBoundsException, as List.get does.
	 */
	public Object get(int id) {
		return secretquestions.get(id);
	}
	
	public int size() {
		return secretquestions.size();
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": " + size();
	}
}
