/*
 * Holds one installed app's label, package name, version name and icon, fixed at construction.
 */
package com.talrora.advanish;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the list shows it: label, package name, version name and icon.
 */
public class PackInfo {
	private final String appName;
	private final String packageName;
	private final String versionName;
	private final Drawable appIcon;

	/**
	 * equals is not overridden, so two instances with the same package name are separate list
	 * entries.
	 */
	public PackInfo(String appName, String packageName, String versionName, Drawable appIcon) {
		this.appName = appName;
		this.packageName = packageName;
		this.versionName = versionName;
		this.appIcon = appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}
}
