/*
 * Lists secret-question objects using ArrayAdapter's default row, which shows each item's toString
 * in the given TextView layout.
 */
package com.weldanor.potati.security.adapter.array;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.weldanor.potati.security.data.model.SecretquestionVO;

public class AccountUserAdapter extends ArrayAdapter<SecretquestionVO> {
	
	public AccountUserAdapter(Context context, int textViewResourceId, SecretquestionVO[] data) {
		super(context, textViewResourceId, data);
	}
}
