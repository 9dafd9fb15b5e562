package com.lantavia.scanner;

import com.bd.android.shared.LicenseStatus;

public final class ScanStatus {

    // Scan status result for a scanned item.
    public static final class STATUS {

        /**
         * Clean is 0; the other codes are powers of two, so a result can combine several as bit
         * flags.
         */
        public static final int S_CLEAN = 0; /* package does not contain any problem */

        public static final int S_INFECTED = 1; /* package is infected */

        public static final int S_AGGRESSIVE_ADWARE = 2; /* package contains aggressive adware */

        public static final int S_ADWARE = 4; /* package contains adware */
        public static final int S_PUA = 8; /* package contains PUA */

    }

    // Error codes
    public static final class SCAN_ERROR {
        /**
         * Error codes are negative, unlike status values, so they never clash with them.
         */
        public static final int E_INVALID_INPUT_PARAMETER = -300; // given parameter not valid
        public static final int E_NO_SUCH_PACKAGE_INSTALLED = -301; // no such package installed
        public static final int E_CAN_NOT_PARSE_PACKAGE = -302; // can't parse the package file
        public static final int E_INTERNAL_PARSING_ERROR = -303; // a system error occurred during app parsing
        public static final int E_NOT_A_FILE = -304; // scan error occurred when scanning a file
        public static final int E_INVALID_PATH = -305; // provided path is invalid
        public static final int E_CANNOT_PARSE_DIR = -306; // cannot read contents of dir
        public static final int E_INVALID_SERVER_ANSWER_FORMAT = -307; // server answer is invalid or corrupted
        public static final int E_SCAN_STOPPED = -308; // scan stopped
        public static final int E_SCAN_NOT_INITIALIZED_CORRECTLY = -309; // scan core not loaded
        public static final int E_MEDIA_STORAGE_UNAVAILABLE = -310; // storage not available
        /**
         * -311, -313 and -314 are not defined; new codes must not reuse other values here.
         */
        public static final int E_CACHE_WRITE_ERROR = -312; // errow when writing results to internal storage
        public static final int E_NOT_SCANNED = -315; // Scan not finished yet.
        public static final int E_MALFORMED_SCAN_RESULT = -316; // Server returned an empty/malformed result.
        public static final int E_DATABASE_INIT_ERROR = -317;

        public static final int E_STORAGE_PERM_NOT_GRANTED = -318; // CloudLookup can't proceed without storage permission
    }

    // unknown error any other not mentioned above
    public static final int E_UNKNOWN = -1000;

    /**
     * Step results: 0 means the step ran, -1 that it was skipped on purpose.
     */
    public static final int SCAN_STEP_DONE = 0; // scanned fine
    public static final int SCAN_STEP_SKIP = -1; //  in some case step is intentionally skipped


    /**
     * License status codes.
     */
    public static final class LICENSE_STATUS extends LicenseStatus.LICENSE_STATUS {}

}
