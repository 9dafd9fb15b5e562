package com.lantavia.scanner;

/**
 * Class that wraps all used Intent actions and additional data.
 */
public final class ScanIntent {

    /**
     * Action strings are the contract with receivers; changing a value breaks any listener that
     * filters on the old string.
     */
    public static final class INTENT_ACTION {

        /*
         * When installing an activity Scan On Install is initiated
        */
        public static final String ON_INSTALL_SCAN_RESULT = "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT";

        /*
         * Intent broadcasted while scan on install is making progress
         */
        public static final String ON_INSTALL_SCAN_PROGRESS = "com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS";

        /*
         * Scan on mount result and progress intent
         */
        public static final String ON_MOUNT_SCAN_RESULT = "com.lantavia.scanner.ON_MOUNT_SCAN_RESULT";

        public static final String ON_MOUNT_SCAN_PROGRESS = "com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS";
        /*
         * Remote scan result intent
         */
        public static final String ON_REMOTE_SCAN_RESULT = "com.lantavia.scanner.ON_REMOTE_SCAN_RESULT";

    }

    /**
     * Stage codes sent under the PROGRESS_TYPE extra; values are plain ints, so receivers compare
     * against these constants, not names.
     */
    public static final class PROGRESS_TYPE {
        public static final int IDLE            = 0;
        public static final int BUILDING_PKG_LIST = 1;
        public static final int ANALYZING = 2;
        public static final int ASKING_CLOUD    = 3;
    }

    /**
     * Extra keys for the broadcasts above; the trailing comments give the value type a receiver
     * must read with.
     */
    public static final class INTENT_XTRAS {
        // base
        public static final String PROGRESS      = "PROGRESS"; // Integer
        public static final String RESULT_LIST    = "RESULT_LIST"; // serializable List<ResultInfo>

        public static final String SCANNED_COUNT       = "SCANNED_COUNT"; // Integer
        public static final String TO_SCAN_COUNT       = "TO_SCAN_COUNT"; // Integer

        public static final String PACKAGE_ANALYZED      = "PACKAGE_ANALYZED"; // String
        public static final String DURATION     = "DURATION"; // Integer
        public static final String PROGRESS_TYPE      = "PROGRESS_TYPE"; // Integer
    }

}
