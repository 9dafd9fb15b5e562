package com.bd.android.shared;

public class LicenseStatus {

	// LOCAL LICENSE STATUS
	public static class LICENSE_STATUS {
		// data sent to server is not at required length
		public static final int E_DIFF_KEY_LENGTH_REQUIRED = -200;

		// local license check failed
		public static final int E_CREATE_REQUEST_LICENSE_STATUS = -201;

		// server response is not valid
		public static final int E_LICENSE_BAD_RESPONSE = -202;

		// cannot make license status request until initialize is completed
		public static final int E_INIT_NOT_COMPLETED = -203;

		// local status of 3rd party license changed
		// e.g. license was activated
		public static final int THIRD_PARTY_LICENSE_CHANGED = -204;

		// license checked successfully
		public static final int LICENSE_VALID_KEY = 200;

		// license used is not valid
		public static final int LICENSE_INVALID_KEY = 201;

		// license is valid but has expired
		public static final int LICENSE_EXPIRED = 202;

	}

}
