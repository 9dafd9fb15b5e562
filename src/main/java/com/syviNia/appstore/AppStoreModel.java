package com.syviNia.appstore;

/**
 * One app of the app store list in generalSettings.json, as AppStore reads it and AppListAdapter1
 * shows it.
 */
public class AppStoreModel {

	private String AppName;
	private String PkgName;
	private String AppDownloadUrl;
	private String Image;
	private String Version;
	private String Size;
	private boolean playStore;

	public String getAppName() {
		return AppName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public String getPkgName() {
		return PkgName;
	}

	public void setPkgName(String pkgName) {
		PkgName = pkgName;
	}

	public String getAppDownloadUrl() {
		return AppDownloadUrl;
	}

	public void setAppDownloadUrl(String appDownloadUrl) {
		AppDownloadUrl = appDownloadUrl;
	}

	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		Image = image;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getSize() {
		return Size;
	}

	public void setSize(String size) {
		Size = size;
	}

	public boolean isPlayStore() {
		return playStore;
	}

	public void setPlayStore(boolean playStore) {
		this.playStore = playStore;
	}
}
