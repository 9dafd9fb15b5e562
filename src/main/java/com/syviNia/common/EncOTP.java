/*
 * Validates and decodes one-time passwords that carry a device IMEI, a flag pair and a pause
 * duration. GetPauseTimeFromPassword runs its checks in order: IMEI known, input present, not
 * already in the used-OTP table, at least 18 characters, decodes, IMEI matches. It records the
 * password only when all of them pass. Decoding runs DecPwd, which reverses the input and undoes a
 * key-based shift, then DecOTP, which verifies a checksum digit through GetSum and stores the
 * results in static fields. Those statics are shared across instances and can be overwritten even
 * by a failed check.
 */
package com.syviNia.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.syviNia.antiTheftCloud.CommonUtilities;
import com.syviNia.communication.GeneralFunctions;

public class EncOTP {

    /**
     * The constructor opens this around the check, and GetPauseTimeFromPassword needs it open.
     */
    Database db;

    Context context;

    /**
     * Holds the last reversed input from RevStr; DecPwd then decodes this same array in place.
     */
    public char revPassword[];
    String password;
    /**
     * Set by DecOTP from decoded characters 3 up to the second-last, then compared with the device
     * IMEI.
     */
    public static String IMEI_FROM_OTP;
    /**
     * Pause length in minutes from the last successful decode.
     */
    public static int MINUTE_FROM_OTP;
    /**
     * The two flag letters packed as (first - 'A') * 16 + (second - 'A').
     */
    public static long FLAG_FROM_OTP;

    /**
     * Runs the whole check on a fixed built-in password with the database open. The decoded values
     * stay in the static fields afterwards.
     */
    EncOTP(Context context) {
        this.context = context;

        String t = "QAQ624028957351391ZA6";

        char t1[] = t.toCharArray();

        db = new Database(context);
        db.open();
        GetPauseTimeFromPassword(t1, context);
        db.close();
    }

    /*
     * Checks a one-time password: it must be unused, long enough, decode
     * correctly and carry this device's IMEI.
     */
    boolean GetPauseTimeFromPassword(char[] pspwd, Context context) {
        boolean status = false;
        String imei = GeneralFunctions.getIMEI(context);

        // An IMEI reported as "UNKNOWN" stops validation, since nothing could be matched against
        // it.
        if (imei.equalsIgnoreCase("UNKNOWN")) {
            Toast.makeText(context, "Unknown IMEI", Toast.LENGTH_LONG).show();
        } else {
            if (pspwd == null) {
                Toast.makeText(context, "Please enter valid password",
                        Toast.LENGTH_LONG).show();
            } else {
                // Checked before decoding, so a reused password is rejected even if it would
                // otherwise decode correctly.
                if (db.IsOTPUsedBefore(String.valueOf(pspwd))) {
                    Toast.makeText(context, "Password is already used",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Shorter input cannot hold the two key characters, the checksum, the flags,
                    // the IMEI and the time code.
                    if (pspwd.length < 18) {
                        Toast.makeText(context, "Incorrect Password",
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (DecOTP(pspwd, null, 0)) {

                            if (imei.equalsIgnoreCase(IMEI_FROM_OTP)) {
                                // Stored only on full success, so a failed attempt can be retried
                                // with the same password.
                                db.insertOtpTable(String.valueOf(pspwd));
                                status = true;
                            } else {
                                status = false;
                                Toast.makeText(context, "Incorrect Password",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            status = false;
                            Toast.makeText(context, "Incorrect Password",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        return status;
    }

    /**
     * Decoded layout: index 0 is a checksum digit, 1 and 2 are flag letters, the middle is the
     * IMEI and the tail codes the pause. The digit at index 0 minus '0' must equal GetSum of every
     * character from index 1. For example, if those characters sum to 987, GetSum gives 6, so
     * index 0 must be '6'.
     */
    boolean DecOTP(char[] p, char[] imeinpwd, long count) {
        char pass[], flag1[], sum_pwd[];
        long length;

        pass = DecPwd(p);
        // Set before any check, so this field changes even when decoding then fails.
        IMEI_FROM_OTP = String.valueOf(pass).substring(3, pass.length - 1);
        String chr = String.valueOf(pass).substring(3);
        String chr1 = String.valueOf(pass).substring(1);
        // DecPwd returns this marker for input it cannot decode.
        if (String.valueOf(pass).equals("UNKNOWN")) {
            return false;
        } else {
            flag1 = pass;
            long chk = GetSum(chr1.toCharArray());
            long chk1 = chk;
            int flag2 = flag1[2];
            int flag3 = flag1[1];
            chk = flag1[0];
            chk = chk - 48;

            if (chk == chk1) {
                flag3 = flag3 - 65;
                flag2 = flag2 - 65;
                // Example: flag letters 'B' and 'D' give (1 << 4) + 3 = 19.
                FLAG_FROM_OTP = ((long) flag3 << 4) + flag2;

                sum_pwd = chr.toCharArray();
                length = sum_pwd.length;
                // A trailing '0' means the pause is given in days, otherwise in tens of minutes
                int digitValue;
                if (sum_pwd[(int) (length - 1)] != '0') {
                    // Letter 'A' counts as 1, so 'C' gives 3 and 'L' gives 12. The value is then
                    // split into tens and units digits written back as characters.
                    digitValue = ((int) sum_pwd[(int) (length - 1)]) - 65 + 1;

                    if (digitValue < 10) {
                        sum_pwd[(int) (length - 1)] = '0';
                    } else {
                        sum_pwd[(int) (length - 1)] = (char) (digitValue / 10 + 48);
                    }
                    flag3 = (char) (digitValue % 10 + 48);
                    // Example: 'C' gives tens '0' and units '3', so (0 * 10 + 3) * 10 = 30
                    // minutes; 'L' gives 12 * 10 = 120.
                    MINUTE_FROM_OTP = ((((int) sum_pwd[(int) (length - 1)] - 48))
                            * 10 + flag3 - 48) * 10;

                } else {
                    // In the days form, the count letter sits just before the trailing '0'.
                    digitValue = ((int) sum_pwd[(int) (length - 2)]) - 65 + 1;
                    if (digitValue < 10) {
                        sum_pwd[(int) (length - 2)] = '0';
                    } else {
                        sum_pwd[(int) (length - 2)] = (char) (digitValue / 10 + 48);
                    }

                    sum_pwd[(int) (length - 1)] = (char) (digitValue % 10 + 48);
                    // Example: 'B' before the trailing '0' gives 2 days, and 2 * 1440 = 2880
                    // minutes.
                    MINUTE_FROM_OTP = ((sum_pwd[(int) (length - 2)] - 48) * 10
                            + (sum_pwd[(int) (length - 1)]) - 48)
                            * (60 * 24);

                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reverses the input, then uses its last two characters as keys: letter shifts sc1 and sc2
     * modulo 26, and digit shifts sc5 and sc6 modulo 9. Each remaining character is shifted
     * forward at an odd index and backward at an even index, then wrapped once into '0'-'9' or
     * 'A'-'Z'. Any other character returns "UNKNOWN". The key pair is dropped from the result.
     */
    char[] DecPwd(char[] str) {
        char EndStr[] = new char[3];
        long m = 0, l;
        char sc1 = 0, sc2;
        int temp, que;
        long sc5 = 0, sc6 = 0;
        long l3;

        if (str == null) {
            return "UNKNOWN".toCharArray();
        }
        /* Reverse of the Password */
        str = RevStr(str);
        m = 0;
        l = str.length;
        // Needs at least two characters, which the caller's 18-character minimum covers.
        EndStr[0] = str[(int) (l - 2)];
        EndStr[1] = str[(int) (l - 1)];
        EndStr[2] = 0;
        // A key letter counts from 'A' and a key digit from '0', so key '7' gives a letter shift
        // of 7 and a digit shift of 7.
        if (Character.isLetter(EndStr[0])) {
            sc1 = (char) (((int) (EndStr[0]) - 65) % 26);
            sc5 = (((int) (EndStr[0]) - 65) % 9);
        } else {
            sc1 = (char) (((int) (EndStr[0]) - 48) % 26);
            sc5 = (((int) (EndStr[0]) - 48) % 9);
        }

        if (Character.isLetter(EndStr[1])) {
            sc2 = (char) (((int) (EndStr[1]) - 65) % 26);
            sc6 = (((int) (EndStr[1]) - 65) % 9);
        } else {
            sc2 = (char) (((int) (EndStr[1]) - 48) % 26);
            sc6 = ((int) (EndStr[1]) - 48) % 9;
        }

        l3 = sc6;
        m = 0;
        // Example with keys 'C' and '7' (sc1 = 2, sc5 = 2, sc2 = 7, sc6 = 7): '3' at an odd index
        // becomes '5', '3' at an even index becomes 3 - 7 + 10 = '6', and 'Z' at an odd index
        // becomes 25 + 2 - 26 = 'B'.
        while (m < l - 2) {

            if ((str[(int) m] >= '0') && (str[(int) m] <= '9')) {
                temp = (str[(int) m] - 48);

                if (m % 2 != 0) {
                    temp = (int) (temp + sc5);
                } else {
                    temp = (int) (temp - l3);
                }

                if (temp > 9) {
                    temp = temp - 10;
                } else if (temp < 0) {
                    temp = temp + 10;
                }
                que = temp + 48;

                str[(int) m] = (char) que;
            } else if (Character.isLetter(str[(int) m])) {
                // Letter arithmetic counts from 'A', so the shift and single wrap below work on
                // uppercase letters.
                temp = (str[(int) m] - 65);

                if (m % 2 != 0) {
                    temp = temp + sc1;
                } else {
                    temp = temp - sc2;
                }

                if (temp > 25) {
                    temp = temp - 26;
                } else if (temp < 0) {
                    temp = temp + 26;
                }
                que = temp + 65;

                str[(int) m] = (char) que;
            } else {
                return "UNKNOWN".toCharArray();
            }
            m++;
        }
        String returnString = String.valueOf(str);

        return returnString.substring(0, (int) (l - 2)).toCharArray();
    }

    /**
     * Writes into a new array held in revPassword, leaving the passed array unchanged.
     */
    char[] RevStr(char str[]) {
        Log.v("password", "" + str);
        revPassword = new char[str.length];
        int l = str.length;
        for (int i = 0; i < l; i++) {
            revPassword[i] = str[l - i - 1];
        }
        return revPassword;
    }

    /**
     * Returns the digital root of the sum of the character codes. For example, 'A' + 'B' = 131,
     * then 1 + 3 + 1 = 5. An empty array gives 0.
     */
    long GetSum(char str[]) {

        long sum, i;
        long length;
        long s1 = 0, s2 = 0;

        sum = s1 = s2 = 0;

        s1 = 0;
        length = str.length;
        i = 0;
        while (i < length) {
            s1 = s1 + str[(int) i];
            i++;
        }

        sum = s1;

        // Repeated digit sum until a single digit remains
        while (sum != sum % 10) {
            s2 = 0;
            while (sum != 0) {
                s2 = s2 + (sum % 10);
                sum = sum / 10;
            }
            sum = s2;
        }

        return sum;
    }

    /**
     * Splits FLAG_FROM_OTP through CommonUtilities.convertToBinary and reads the first seven
     * entries, one per feature, so the returned array must have at least seven elements.
     */
    public void callToFeaturesFromOtp() {
        int[] flags = CommonUtilities.convertToBinary((int) FLAG_FROM_OTP);

        int callUninstall = flags[0];
        int callLocate = flags[1];
        int callLock = flags[2];
        int callWipeData = flags[3];
        int photoCaptureTime = flags[4];
        int audioRecording = flags[5];
        int encryptSDCardData = flags[6];

    }

}
