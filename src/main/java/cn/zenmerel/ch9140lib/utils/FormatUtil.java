/*
 * Converts between bytes, hex text and strings: bytes to spaced upper-case hex, spaced hex back to
 * bytes or to UTF-8 text, and text to unspaced lower-case hex of each char code.
 */
package cn.zenmerel.ch9140lib.utils;

public class FormatUtil {

    /**
     * 字节数组 转 十六进制字符串:xx xx xx
     * @param src 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length == 0) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(src.length);
        String hex;
        for (int i = 0; i < src.length; i++)
        {
            // Masking maps negative bytes to 0 to 255, so 0xFF prints as ff, not ffffffff.
            hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() < 2)
            {
                stringBuffer.append(0);
            }
            // Every pair gets a trailing space: {0x0A, 0xFF} gives "0A FF ".
            stringBuffer.append(hex.toUpperCase() + " ");
        }

        return stringBuffer.toString();
    }

    /**
     * 十六进制字符串 转 字符串
     *
     * @param hexString 十六进制字符串
     */
    public static String hexString2String(String hexString)
    {
        if (hexString == null || hexString.equals("")) {
            return "";
        }
        hexString = hexString.replace(" ", "");
        // With an odd digit count the last digit is dropped.
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            try {
                // A pair that fails to parse is logged and left as 0; later pairs still convert.
                bytes[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) & 0xff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if decoding throws, returning the hex with spaces removed.
        return hexString;
    }

    /**
     * 十六进制字符串(xx xx xx xx...) 转 字节数组
     * @param hex_str 十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexStringToBytes(String hex_str) {
        if(hex_str != null) {
            char[] hex_byte = new char[hex_str.length()];
            int i = 0;
            char[] array = hex_str.toCharArray();
            int length = 0;
            for (int j = 0; j < array.length; j++) {
                if(array[j] != ' ') {
                    hex_byte[length++] = array[j];
                }
            }

            // Odd digit counts round up, leaving the last low nibble 0: "ABC" gives AB C0.
            int BYTEs = length%2 == 0 ? length : length + 1;
            if ( BYTEs == 0) return new byte[0];
            int[] hex2_BYTE = new int[BYTEs];
            hex2_BYTE[BYTEs - 1] = 0;
            // Characters outside 0-9, a-f and A-F match no branch and count as 0.
            for (i = 0; i < length; i++) {
                if ((hex_byte[i] >= '0') && (hex_byte[i] <= '9')) {
                    hex2_BYTE[i] = hex_byte[i] - '0';
                } else if ((hex_byte[i] >= 'a') && (hex_byte[i] <= 'f')) {
                    hex2_BYTE[i] = hex_byte[i] - 'a' + 10;
                } else if ((hex_byte[i] >= 'A') && (hex_byte[i] <= 'F')) {
                    hex2_BYTE[i] = hex_byte[i] - 'A' + 10;
                }
            }
            byte[] hex_value = new byte[BYTEs / 2];
            for (i = 0; i < BYTEs / 2; i++) {
                hex_value[i] = (byte) (hex2_BYTE[2 * i] * 16 + hex2_BYTE[2 * i + 1]);
            }

            return hex_value;
        }
        // Null input yields an empty array.
        return new byte[0];
    }

    /**
     * 字符串 转 十六进制字符串
     *
     * @param str 字符串
     */
    public static String string2HexString(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            // Each char's code is written without separators, so a code above 0xFF adds three or
            // four digits: "A1" gives "4131".
            String hex = Integer.toHexString(str.charAt(i));
            if (hex.length() < 2) {
                result += "0";
            }
            result += hex;
        }
        return result;
    }
}
