/*
 * Describes a launchable app component by package, class, label, version, icon and intent filter.
 * It is built either from plain values or from a resolved activity plus its PackageInfo.
 * toComponentName turns it back into a component that an intent can target, and isValid checks
 * that a package, a label and an icon are present. compareTo puts entries from packages whose name
 * contains "weldanor" ahead of all others.
 */
package com.weldanor.potati.security.data.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.weldanor.potati.security.ChildProfileActivity;
import com.weldanor.potati.security.ChildWebActivity;
import com.weldanor.potati.security.util.pkg.PackageUtils;

public class PackageVO implements Comparable<PackageVO> {
	private String className;
	private String packageName;
	private String label;
	private String versionName;
	private Drawable icon;
	private IntentFilter filter;

	public PackageVO(String label, String packageName, String className, Drawable icon) {
		this.label = label;
		this.packageName = packageName;
		this.className = className;
		this.icon = icon;
	}

	public PackageVO() {
		className = "";
		packageName = "";
		label = "";
		versionName = "";
		icon = null;
		filter = null;
	}

	/**
	 * When getPackageInfo returns null nothing is set, every field stays null and isValid returns
	 * false; otherwise the label and icon are loaded through the PackageManager.
	 */
	public PackageVO(ResolveInfo info, Context ctx) {
		PackageInfo packageInfo = PackageUtils.getPackageInfo(ctx, info.activityInfo.packageName);
		if (packageInfo != null) {
			this.setPackageName(info.activityInfo.packageName);
			this.setClassName(info.activityInfo.name);
			this.filter = info.filter;
			this.setLabel(info.loadLabel(ctx.getPackageManager()).toString());
			this.setIcon(info.loadIcon(ctx.getPackageManager()));
			this.setVersionName(packageInfo.versionName);
		}
	}

	public ComponentName toComponentName() {
		return new ComponentName(getPackageName(), getClassName());
	}

	public boolean isValid() {
		// A null or empty package name, a null or empty label, or a missing icon makes the entry
		// invalid; className is not checked.
		return (!TextUtils.isEmpty(getPackageName()) && !TextUtils.isEmpty(getLabel()) && getIcon() != null);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public IntentFilter getFilter() {
		return filter;
	}

	public void setFilter(IntentFilter filter) {
		this.filter = filter;
	}

	@Override
	public String toString() {
		return "PackageVO: " + packageName + ", " + className + ", " + label + ", " + versionName;
	}

	/**
	 * Copies field by field into a new instance; icon and filter are shared references, so changes
	 * to them show in both objects.
	 */
	@Override
	public PackageVO clone() {
		PackageVO p = new PackageVO();
		p.label = this.label;
		p.packageName = this.packageName;
		p.className = this.className;
		p.versionName = this.versionName;
		p.icon = this.icon;
		p.filter = this.filter;
		return p;
	}

	// Own apps come first (profile, then web activity), others are sorted by label
	@Override
	public int compareTo(PackageVO another) {
		// Starts at -1, but every branch below overwrites it.
		int result = -1;

		// Own apps are detected by substring in the package name, so any package containing
		// "weldanor" counts.
		boolean isMyOwnApp = this.getPackageName().contains("weldanor");
		boolean isOtherOwnApp = another.getPackageName().contains("weldanor");

		if (isMyOwnApp && isOtherOwnApp) {
			// Two entries of the same class go by label, so neither comes first both ways
			if (this.getClassName().equals(another.getClassName())) {
				result = this.getLabel().compareTo(another.getLabel());
			} else if (this.getClassName().equals(ChildProfileActivity.class.getName())) {
				result = -1;
			} else if (another.getClassName().equals(ChildProfileActivity.class.getName())) {
				result = 1;
			} else if (this.getClassName().equals(ChildWebActivity.class.getName())) {
				result = -1;
			} else if (another.getClassName().equals(ChildWebActivity.class.getName())) {
				result = 1;
			} else {
				result = this.getLabel().compareTo(another.getLabel());
			}

		} else if (isMyOwnApp && !isOtherOwnApp) {
			result = -1;
		} else if (!isMyOwnApp && isOtherOwnApp) {
			result = 1;
		} else {
			// String.compareTo is case-sensitive: the label "Zoo" sorts before "apple" because
			// uppercase letters have lower char values.
			result = this.getLabel().compareTo(another.getLabel());
		}
		return result;
	}
}
