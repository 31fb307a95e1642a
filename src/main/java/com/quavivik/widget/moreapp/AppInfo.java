/*
 * Mutable bean filled one field at a time through setters. Each field stays null until it is set.
 */
package com.quavivik.widget.moreapp;

/**
 * 推荐应用的信息
 */
public class AppInfo {
	private String appName;
	private String appIcon;
	private String desc;
	private String ver;
	private String downUrl;
	private String linkUrl;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
