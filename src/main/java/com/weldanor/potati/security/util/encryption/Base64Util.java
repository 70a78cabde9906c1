package com.weldanor.potati.security.util.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encodign/decoding string tools
 * 
 */
public class Base64Util {
	
	private static final String CHARSET = "UTF-8";
	
	/**
	 * Encode from String to Base64
	 * 
	 * @param str text to encode
	 * 
	 * @return encoded text
	 */
	public static String toBase64fromString(String str) {
		
		// If encoding fails, the input is returned unchanged. A null input throws.
		String result = str;
		
		try {
			
			// DEFAULT inserts a line break every 76 output characters and appends one at the end.
			result = Base64.encodeToString(str.getBytes(CHARSET), Base64.DEFAULT);
		} catch(UnsupportedEncodingException e) {
			
		}
		
		return result;
	}
	
	/**
	 * Decode from Base64 string to string value
	 * 
	 * @param str content text base64 encoded
	 * 
	 * @return decoded text
	 */
	public static String toStringfromBase64(String str) {
		
		String result = str;
		
		// Invalid Base64 is not caught here: Base64.decode throws IllegalArgumentException to the
		// caller.
		byte[] decodedBytes = Base64.decode(str, Base64.DEFAULT);
		
		try {
			
			result = new String(decodedBytes, CHARSET);
			
		} catch (UnsupportedEncodingException e) {
			
		}
		
		return result;
	}
}
