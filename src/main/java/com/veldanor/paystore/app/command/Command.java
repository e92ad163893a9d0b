package com.veldanor.paystore.app.command;

/**
 * ESC/POS commands sent as they are.
 */
public class Command {

    private static final byte ESC = 0x1B;

    /** ESC @: resets the printer to its defaults. */
    public static final byte[] ESC_Init = {ESC, '@'};
    /** LF: prints the buffer and feeds one line. */
    public static final byte[] LF = {0x0A};
    /** ESC ! n: selects the print mode; byte [2] is n, 0 for normal text. */
    public static final byte[] ESC_ExclamationMark = {ESC, '!', 0};
}
