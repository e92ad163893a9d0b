package com.veldanor.paystore.app.command;

/**
 * Turns the alignment, size and style words of a print job into ESC/POS commands, and the job's
 * number and text fields into what is printed.
 */
public class PrintUtil {

    /** ESC a n: "center" is 1, "right" is 2, anything else is left (0). */
    public static byte[] setAlignment(String align) {
        byte n = 0;
        if ("center".equals(align)) {
            n = 1;
        } else if ("right".equals(align)) {
            n = 2;
        }
        return new byte[]{0x1B, 'a', n};
    }

    /** GS ! n: a size "1" to "8" magnifies width and height that many times, anything else is normal. */
    public static byte[] setFontSize(String size) {
        int times = getIntFromString(size);
        byte n = 0;
        if (times >= 1 && times <= 8) {
            n = (byte) (((times - 1) << 4) | (times - 1));
        }
        return new byte[]{0x1D, '!', n};
    }

    /** ESC E n: bold on (1) or off (0). */
    public static byte[] setBold(boolean bold) {
        return new byte[]{0x1B, 'E', (byte) (bold ? 1 : 0)};
    }

    /** The text with each written "\n" (a backslash and an n) turned into a line break. */
    public static String unescapeNewLines(String text) {
        return text.replace("\\n", "\n");
    }

    /** count spaces, none for a count of 0 or less. */
    public static String getSpace(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** The number that the string holds, 0 for null or a string that is not a number. */
    public static int getIntFromString(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** GS V 0: a full cut. */
    public static byte[] setFullCut() {
        return new byte[]{0x1D, 'V', 0};
    }
}
