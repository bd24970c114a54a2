/*
 * Converts between bytes and two-character lowercase hexadecimal: EncodeHexString feeds each byte
 * through ByteToHex, and DecodeHexString splits the text into pairs for HexToByte.
 */
package com.evmerio.AppIdentifier;

public class Hex {
    
    public static void ByteToHex (byte b, char[] result) {
        // Masking with 0xF after the shift drops sign-extension bits, so byte -1 gives "ff".
        result[0] = Character.forDigit((b >> 4) & 0xF, 16);
        result[1] = Character.forDigit((b & 0xF), 16);
    }

    public static int HexCharToDigit(char c) {
        return Character.digit(c, 16);
    }

    public static byte HexToByte(String xx) {
        return (byte) ((HexCharToDigit(xx.charAt(0)) << 4) + HexCharToDigit(xx.charAt(1)));
    }

     public static String EncodeHexString (byte[] data){
        char[] byteChar = new char[2];
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            ByteToHex(data[i], byteChar);
            stringBuilder.append(byteChar);
        }
        return stringBuilder.toString();
    }

    public static byte[] DecodeHexString (String data){
        // Odd-length input returns null; "0aff" decodes to {10, -1}.
        if (data.length() % 2 == 1)
            return null;
        byte[] result = new byte[data.length() / 2];
        for (int i = 0; i < data.length(); i += 2) {
            result[i / 2] = HexToByte(data.substring(i, i + 2));
        }
        return result;
    }
}
