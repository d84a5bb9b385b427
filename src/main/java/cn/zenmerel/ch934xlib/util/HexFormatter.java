/*
 * Converts between text, hex strings and byte arrays; spaces in hex input are skipped.
 */
package cn.zenmerel.ch934xlib.util;

public class HexFormatter {

    //字符串转换成十六进制字符串
    public static String textToHex(String str) {
        // Each character's code is appended in lowercase hex with no padding or separator, so
        // "A\n" gives "41a" and codes below 16 take one digit.
        String hex = "";
        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i);
            hex += Integer.toHexString(ch);
        }
        return hex;
    }

    //十六进制转换为字符串
    public static String hexToText(String hex) {
        if (hex == null || hex.equals("")) {
            return "";
        }
        // Spaces are removed and pairs parsed; a trailing odd digit is dropped, a pair that fails
        // to parse leaves a zero byte, and the bytes are decoded as GBK, so "48 69" gives "Hi". If
        // decoding fails, the space-free hex itself is returned.
        String str = hex.replace(" ", "");
        byte[] bytes = new byte[str.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            try {
                bytes[i] = (byte) (0xff & Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            str = new String(bytes, "gbk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    public static byte[] hexToBytes(String str) {

        if (str == null) {

            return new byte[0];

        } else {

            char[] newCArray = str.toCharArray();
            char[] cArray = new char[newCArray.length];
            //整理一下传过来的数据
            int j = 0;
            for (int i = 0; i < newCArray.length; i++) {
                if (newCArray[i] == ' ') {
                } else {
                    cArray[j] = newCArray[i];
                    j++;
                }
            }
            // An odd digit count is padded with a trailing zero digit, and characters outside 0-9,
            // a-f and A-F count as zero: "ABC" gives 0xAB, 0xC0. Null or space-only input gives an
            // empty array.
            int i = (j % 2 == 0) ? j : j + 1;
            if (i != 0) {

                int[] tmp = new int[i];

                tmp[i - 1] = 0;

                for (int k = 0; k < j; k++) {

                    if (cArray[k] >= 48 && cArray[k] <= 57) {

                        tmp[k] = cArray[k] - 48;

                    } else if (cArray[k] >= 97 && cArray[k] <= 102) {

                        tmp[k] = cArray[k] - 97 + 10;

                    } else if (cArray[k] >= 65 && cArray[k] <= 70) {

                        tmp[k] = cArray[k] - 65 + 10;

                    }

                }

                byte[] bt = new byte[i / 2];

                for (int k = 0; k < (i / 2); k++) {

                    bt[k] = (byte) (tmp[k * 2] * 16 + tmp[k * 2 + 1]);

                }

                return bt;

            } else {

                return new byte[0];

            }

        }

    }

    /**
     * 将字节转换为十六进制字符串
     */
    public static String bytesToHex(byte[] bytes, int len) {
        if (bytes == null || bytes.length == 0 || len > bytes.length) {
            return "";
        }
        // Each byte becomes two uppercase digits plus a space, the trailing one included: {0x0A,
        // 0xFF} with len 2 gives "0A FF ". Null, empty, or len beyond the array yields "".
        int real = Math.min(bytes.length, len);

        StringBuffer s = new StringBuffer(real);

        for (int i = 0; i < real; i++) {
            int b = (bytes[i] & 0xFF);
            String h = Integer.toHexString(b);
            if (h.length() < 2) {
                s.append(0);
            }
            s.append(h.toUpperCase() + " ");
        }
        return s.toString();
    }
}
