/*
 * Encodes strings reversibly into text made only of the letters 'A' to 'P', keyed by two bytes
 * taken from a timestamp. Conv turns the low eight bits of each character into two letters, low
 * nibble first, and DeConv reverses that. EncryptString runs Conv and XORs even positions with one
 * key and odd positions with the other. It then encodes the result again and wraps it in the two
 * raw keys. DecryptString reads the keys back from the ends and undoes each step in reverse.
 */
package com.syviNia.parental;

import android.util.Log;

public class EncodeDecodeTest {
    private int tempLength1 = 0;
    private int tempLength;

    /**
     * Returns null when the trimmed input is empty; letter pairs start at index 2 with zeros
     * around them, which callers remove by trimming. Example: 'a' (0x61) gives 'B' for nibble 1
     * and 'G' for nibble 6, so the array is [0,0,'B','G',0,0,0,0].
     */
    public char[] Conv(char[] tempChar) {
        String strChar = tempChar.toString();
        strChar.trim();
        String zParam = String.valueOf(tempChar).trim();

        char[] Ret = zParam.toCharArray();
        char[] Temp = new char[(Ret.length + 1) * 4];

        if (Ret.length == 0)
            return null;

        Temp[0] = (char) 0;
        int i;
        for (i = 1; i < (Ret.length + 1); i++) {
            int tempInt = Integer.parseInt(Integer.toHexString(Ret[i - 1]), 16);
            Temp[2 * i] = (char) (65 + (tempInt & 0x0F));
            Temp[2 * i + 1] = (char) (65 + (((tempInt & 0xF0) >> 4) & 0x0F));
        }
        Temp[2 * i] = (char) '\0';
        tempLength = Ret.length;
        return Temp;
    }

    /**
     * Reads each pair as low nibble then high, the inverse of Conv: "BG" gives (6 << 4) + 1 =
     * 0x61, 'a'. Odd-length input returns null; a zero follows the decoded chars.
     */
    public char[] DeConv(char[] tempChar) {

        char[] Temp = new char[tempChar.length * 4];
        if (tempChar.equals(""))
            return null;

        Temp[0] = (char) 0;
        int i = 0;
        if ((tempChar.length % 2) == 1)
            return null;
        for (i = 0; i < tempChar.length / 2; i++)
            Temp[i] = (char) ((((tempChar[2 * i + 1] - 65) << 4) & 0xF0) + (tempChar[2 * i] - 65));
        Temp[i] = (char) 0;
        return Temp;
    }

    public String EncryptString(String Input, Long time) {
        char[] Temp = new char[(Input.length() * 4)];
        if (Input.equals(""))
            return null;

        char[] Key = new char[(Input.length() + 1) * 4];
        char[] OutputStr = new char[(Input.length() + 1) * 4];
        if ((Temp.toString().equals("")))
            Temp[1] = Temp[0] = 0;

        String newOffsetKey1 = "";
        int newOffsetKeyInt1 = 0;
        String newOffsetKey2 = "";
        int newOffsetKeyInt2 = 0;
        int offsetKey1 = 0, offsetKey2 = 0;
        // A time of 0 means the current clock; any other time needs at least four hex digits for
        // the substrings below.
        if (time == 0) {
            newOffsetKey1 = Long.toHexString(System.currentTimeMillis());
        } else
            newOffsetKey1 = Long.toHexString(time);

        int no = newOffsetKey1.length();
        // Key one is the last two hex digits and key two the two before them, so a time ending in
        // b4f5 gives 0xF5 and 0xB4.
        newOffsetKey2 = newOffsetKey1.substring(no - 2);
        String abc = newOffsetKey1.substring(no - 4, no - 2);
        newOffsetKeyInt1 = Integer.parseInt(newOffsetKey2, 16);
        newOffsetKeyInt2 = Integer.parseInt(abc, 16);

        offsetKey1 = newOffsetKeyInt1;
        offsetKey2 = newOffsetKeyInt2;
        // Keys from 65 to 90 move up by 26; DecryptString applies the same shift to the raw stored
        // keys, so both sides XOR with equal values.
        if ((offsetKey1 >= 'A') && (offsetKey1 <= 'Z'))
            offsetKey1 = offsetKey1 + 26;

        if ((offsetKey2 >= 'A') && (offsetKey2 <= 'Z'))
            offsetKey2 = offsetKey2 + 26;

        char[] tempArr = Input.toCharArray();
        char[] Ret = String.valueOf(Conv(tempArr)).trim().toCharArray();
        char offset;
        for (int j = 0; j < Ret.length; j++) {
            if (j % 2 == 1) {
                offset = (char) offsetKey2;
                Ret[j] = (char) (Ret[j] ^ offset);
            } else {
                offset = (char) offsetKey1;
                Ret[j] = (char) (Ret[j] ^ offset);
            }
        }

        // Encoding starts at index 2, leaving the first two slots for key one; the trimmed length
        // is then the letter count, so key two lands right after the last pair.
        char[] newTempArr = new char[(Ret.length + 1) * 4];
        for (int j = 0; j < Ret.length; j++) {
            newTempArr[2 * j + 2] = (char) (65 + (Ret[j] & 0x0F));
            newTempArr[2 * j + 3] = (char) (65 + (((Ret[j] & 0xF0) >> 4) & 0x0F));
        }
        int newTempArrlen = String.valueOf(newTempArr).trim().toCharArray().length;
        char[] new_OutputStr = new char[newTempArrlen * 2];
        int k = 0;

        // the raw key bytes are written at the front and the back of the output
        newTempArr[k++] = ((char) (65 + (newOffsetKeyInt1 & 0x0F)));
        newTempArr[k++] = ((char) (65 + (((newOffsetKeyInt1 & 0xF0) >> 4) & 0x0F)));
        newTempArr[newTempArrlen + k++] = ((char) (65 + (newOffsetKeyInt2 & 0x0F)));
        newTempArr[newTempArrlen + k++] = ((char) (65 + (((newOffsetKeyInt2 & 0xF0) >> 4) & 0x0F)));
        newTempArr[newTempArrlen + k] = (char) '\0';
        // Yields 4n + 4 letters for n input chars. Example: "a" with keys 0xF5 and 0xB4 gives
        // "BG", XORs to 0xB7 and 0xF3, encodes to "HLDP", and wraps to "FPHLDPEL".
        newTempArr = String.valueOf(newTempArr).trim().toCharArray();
        if (Temp.toString().equals("")) {
            new_OutputStr.toString();
        }
        String str = String.valueOf(newTempArr);
        return str;
    }

    public String DecryptString(String DecryptString, Long time) {
        int offsetKey1 = 0, offsetKey2 = 0;
        char[] Input = new char[DecryptString.length()];
        char[] Temp = DecryptString.toCharArray();
        char[] Key = new char[DecryptString.length()];

        if (DecryptString.equals(""))
            return null;

        // Rejects odd lengths and any character outside 'A' to 'P', which the encoders never
        // produce.
        if ((((DecryptString.length()) % 2) == 1))
            return null;

        for (int i = 0; i < DecryptString.length(); i++) {
            if (!(((Temp[i] >= 'A') && (Temp[i] <= 'P'))))
                return null;
        }

        // For "FPHLDPEL" the first pair gives 0xF5 and the last pair, low nibble first, gives
        // 0xB4.
        offsetKey1 = (int) (((Temp[1] - 65) << 4) & 0xF0) + (int) (Temp[0] - 65);
        offsetKey2 = (int) (((Temp[Temp.length - 1] - 65) << 4) & 0xF0) + (int) (Temp[Temp.length - 2] - 65);
        if (time != 0) {
            Long newOffsetKey;
            newOffsetKey = Long.valueOf(0L);
            Key = new char[Temp.length];
            Key[0] = (char)offsetKey1;
            Key[1] = (char)offsetKey2;
            Log.v("gjk","sdhgh");

        }

        if ((offsetKey1 >= 'A') && (offsetKey1 <= 'Z'))
            offsetKey1 = offsetKey1 + 26;

        if ((offsetKey2 >= 'A') && (offsetKey2 <= 'Z'))
            offsetKey2 = offsetKey2 + 26;

        char[] OutputStr = new char[DecryptString.length() + 1];
        char[] tempOutputStr = OutputStr.toString().toCharArray();

        if (tempOutputStr.equals(""))
            return null;
        if (OutputStr.toString().equals(""))
            return null;
        if (OutputStr.toString().equals(""))
            return null;

        String zParam = DecryptString.substring(2, (DecryptString.length()) - 2);

        char[] tempArr = String.valueOf(zParam).trim().toCharArray();
        // Taking exactly half the letter count keeps decoded chars that are zero or whitespace,
        // which trimming would drop.
        char[] Ret = String.valueOf(DeConv(tempArr), 0, tempArr.length / 2).toCharArray();
        char offset;


        // XOR is its own inverse, so this restores the Conv letters; DeConv then recovers the
        // original chars, minus the edge whitespace that Conv trimmed.
        for (int j = 0; j < Ret.length; j++) {
            if (j % 2 == 1) {
                offset = (char) offsetKey2;
                Ret[j] = (char) (Ret[j] ^ offset);
            } else {
                offset = (char) offsetKey1;
                Ret[j] = (char) (Ret[j] ^ offset);
            }
        }

        char[] tempOut = DeConv(Ret);
        if (tempOut != null) {
            String str = String.valueOf(tempOut).trim();
            return str;
        } else
            return null;
    }
}
