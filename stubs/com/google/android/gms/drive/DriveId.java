// Stand-in for the Google Drive Android API's DriveId, not the real library: names a file of the
// local stand-in drive.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {

	final String id;

	DriveId(String id) {
		this.id = id;
	}

	public DriveFile asDriveFile() {
		return new DriveFile(this);
	}

	public String encodeToString() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
