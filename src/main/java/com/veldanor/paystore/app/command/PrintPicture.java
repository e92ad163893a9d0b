package com.veldanor.paystore.app.command;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into one ESC/POS raster image command (GS v 0).
 */
public class PrintPicture {

    /**
     * Scales the bitmap to width dots (down to a multiple of 8) and keeps its aspect ratio. A
     * pixel prints black when its grey level is below 128. mode is the GS v 0 mode: 0 normal, 1
     * double width, 2 double height, 3 both.
     */
    public static byte[] POS_PrintBMP(Bitmap bitmap, int width, int mode) {
        int dotsWide = width / 8 * 8;
        int dotsHigh = Math.max(1, Math.round(bitmap.getHeight() * (float) dotsWide / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dotsWide, dotsHigh, false);
        int bytesWide = dotsWide / 8;

        byte[] data = new byte[8 + bytesWide * dotsHigh];
        data[0] = 0x1D;
        data[1] = 'v';
        data[2] = '0';
        data[3] = (byte) mode;
        data[4] = (byte) (bytesWide & 0xFF);
        data[5] = (byte) (bytesWide >> 8);
        data[6] = (byte) (dotsHigh & 0xFF);
        data[7] = (byte) (dotsHigh >> 8);
        for (int y = 0; y < dotsHigh; y++) {
            for (int x = 0; x < dotsWide; x++) {
                int pixel = scaled.getPixel(x, y);
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (grey < 128) {
                    data[8 + y * bytesWide + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
