package com.veldanor.paystore.app.command;

/**
 * ESC/POS commands that take a parameter.
 */
public class PrinterCommand {

    /** ESC J n: prints the buffer and feeds the paper n motion units. */
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        return new byte[]{0x1B, 'J', (byte) feed};
    }

    /** GS V 66 n: feeds the paper n units past the cutter and cuts it. */
    public static byte[] POS_Set_Cut(int cut) {
        return new byte[]{0x1D, 'V', 66, (byte) cut};
    }

    /** ESC @: resets the printer to its defaults. */
    public static byte[] POS_Set_PrtInit() {
        return Command.ESC_Init.clone();
    }
}
