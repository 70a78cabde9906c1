/*
 * Wraps PackageVO's own compareTo in a Comparator, so that Collections.sort can order package
 * lists.
 */
package com.weldanor.potati.security.util.comparator;

import com.weldanor.potati.security.data.model.PackageVO;

import java.util.Comparator;

/**
 * Compare PackageVO lists
 * 
 */
public class PackagesComparator implements Comparator<PackageVO> {

	@Override
	public int compare(PackageVO p1, PackageVO p2) {

		return p1.compareTo(p2);
	}
}
