/*
 * Converts between hex text, byte arrays and strings with independent static methods; null input
 * gives an empty result in every method except stringToHexCodes.
 */
package cn.zenmerel.uartlib.util;

/**
 * hex工具类
 */
public class HexUtil {
    /**
     * hex String 转成 文本字符串（gbk编码）
     */
    public static String decodeHexToText(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return "";
        }
        // Spaces are removed first, so "48 69" and "4869" both give the bytes 0x48 and 0x69; an
        // odd trailing digit is dropped because the byte count rounds down.
        hexStr = hexStr.replace(" ", "");
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A pair that is not valid hex prints a stack trace and leaves that byte 0 instead of
            // stopping.
            try {
                bytes[i] = (byte) (Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16) & 0xFF);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If GBK decoding fails, the space-stripped hex string is returned instead.
            hexStr = new String(bytes, "gbk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexStr;
    }

    /**
     * bytes[]转为16进制字符串
     */
    public static String bytesToHex(byte[] src, int len) {

        if (src == null || src.length == 0) {
            return "";
        }
        // Asking for more bytes than the array holds returns an empty string rather than a partial
        // dump.
        if (len > src.length) {
            return "";
        }
        len = Math.min(src.length, len);

        StringBuffer sb = new StringBuffer(len);
        String tmp;
        for (int i = 0; i < len; i++) {
            // Masking with 0xff stops sign extension, so byte -1 prints as FF rather than
            // ffffffff.
            tmp = Integer.toHexString(src[i] & 0xff);
            if (tmp.length() < 2) {
                sb.append(0);
            }

            // Every byte is followed by a space, including the last: {0x0A, 0xFF} with len 2 gives
            // "0A FF ".
            sb.append((tmp+" ").toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 把16进制字符串转换成bytes[]字节数组
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return new byte[0];
        }
        int i, j;
        char[] digits = new char[str.length()];
        char[] chars = str.toCharArray();
        // Only spaces are skipped; any other non-hex character still counts as a digit and is read
        // as a 0 nibble.
        for (i = 0, j = 0; i < chars.length; i++) {
            if (chars[i] != ' ') { //不相等情况下赋值
                digits[j] = chars[i];
                j++;
            }
        }
        int len;
        // An odd digit count is padded with a zero nibble at the end, so "ABC" becomes 0xAB, 0xC0.
        if (j % 2 == 0) {
            len = j;
        } else {
            len = j + 1;
        }
        if (len == 0) return new byte[0];
        int[] res = new int[len];
        res[len - 1] = 0;
        for (i = 0; i < j; i++) {
            if (digits[i] >= '0' && digits[i] <= '9') {
                res[i] = digits[i] - 48;
            } else if (digits[i] >= 'a' && digits[i] <= 'f') {
                res[i] = digits[i] - 97 + 10;
            } else if (digits[i] >= 'A' && digits[i] <= 'F') {
                res[i] = digits[i] - 65 + 10;
            }
        }

        int length = len / 2;
        byte[] res2 = new byte[length];
        for (i = 0; i < length; i++) {
            res2[i] = (byte) ((res[2 * i] * 16) + res[2 * i + 1]);
        }

        return res2;
    }

    /**
     * 字符串转16进制
     */
    public static String stringToHexCodes(String string) {
        String str = "";
        for (int i = 0; i < string.length(); i++) {
            // Codes are neither padded nor separated, so "A\n" gives "41a", with a single digit
            // for the newline.
            int ch = string.charAt(i);
            str = str + Integer.toHexString(ch);
        }
        return str;
    }
}
