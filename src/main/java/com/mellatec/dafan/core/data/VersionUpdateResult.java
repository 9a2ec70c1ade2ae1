/*
 * Gson model for a version-check response whose details sit under the "info" key. The nested
 * VersionUpdateInfo holds the download URL, latest version number, update flag and change text.
 * The flag arrives as an integer and is read back as a boolean through the two VERSION_STATE
 * constants.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionUpdateResult extends BaseData {
	public static final int VERSION_STATE_NO_UPDATE = 0;
	public static final int VERSION_STATE_HAS_UPDATE = 1;

	@SerializedName("info")
	private VersionUpdateInfo mVersionUpdateInfo;

	public void setVersionUpdateInfo(final VersionUpdateInfo versionUpdateInfo) {
		mVersionUpdateInfo = versionUpdateInfo;
	}

	public VersionUpdateInfo getVersionUpdateInfo() {
		return mVersionUpdateInfo;
	}

	public static class VersionUpdateInfo implements Serializable {
		@SerializedName("app_url")
		private String mUrl = "";
		@SerializedName("lastversion")
		private int mVersion;
		@SerializedName("isupdate")
		private int mIsUpdate;
    
    @SerializedName("updatecontent")
    private String mContent;

		public int getVersion() {
			return mVersion;
		}

		public boolean getIsUpdate() {
			// Only the exact value 1 counts as an update; 0, 2 or -1 from the server all read as
			// false.
			if(mIsUpdate == VERSION_STATE_HAS_UPDATE){
				return true;
			}
			return false;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setIsUpdate(final boolean isUpdate) {
			// Writes back only 0 or 1, so a value set here always round-trips through getIsUpdate
			// unchanged.
			mIsUpdate = isUpdate ? VERSION_STATE_HAS_UPDATE : VERSION_STATE_NO_UPDATE;
		}

		public void setUrl(final String url) {
			mUrl = url;
		}

		public String getContent() {
			return mContent;
		}

		public void setContent(final String content) {
			mContent = content;
		}

	}
}
