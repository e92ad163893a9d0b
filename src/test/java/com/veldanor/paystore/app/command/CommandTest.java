/*
 * Checks the ESC/POS byte builders, with Robolectric supplying Bitmap and Color: how PrintUtil
 * maps job words to commands and falls back, and how PrintPicture writes its header, grey
 * threshold, bit order and scaling.
 */
package com.veldanor.paystore.app.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    @Test
    public void printUtilReadsTheJobsWords() {
        assertArrayEquals(new byte[]{0x1B, 'a', 0}, PrintUtil.setAlignment("middle"));
        // "8" gives ((8-1)<<4)|(8-1) = 0x70|0x07 = 0x77, while "9" lies outside 1 to 8 and falls
        // back to 0.
        assertArrayEquals(new byte[]{0x1D, '!', 0x77}, PrintUtil.setFontSize("8"));
        assertArrayEquals(new byte[]{0x1D, '!', 0}, PrintUtil.setFontSize("9"));
        assertArrayEquals(new byte[]{0x1D, '!', 0}, PrintUtil.setFontSize("large"));
        assertEquals(12, PrintUtil.getIntFromString("12"));
        assertEquals(0, PrintUtil.getIntFromString("twelve"));
        assertEquals(0, PrintUtil.getIntFromString(null));
        assertEquals("", PrintUtil.getSpace(-3));
        assertEquals("a\nb\n", PrintUtil.unescapeNewLines("a\\nb\\n"));
    }

    @Test
    public void printPictureRastersDarkPixelsAsDots() {
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Grey 127 is below 128 and prints, while 128 does not. The dots at x 0 and 7 set bits
        // 0x80 and 0x01, making 0x81, and the white second row gives 0.
        bitmap.setPixel(0, 0, Color.rgb(127, 127, 127));
        bitmap.setPixel(1, 0, Color.rgb(128, 128, 128));
        bitmap.setPixel(7, 0, Color.BLACK);

        // 12 dots round down to 8, so the bitmap keeps its size.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 3, 1, 0, 2, 0, (byte) 0x81, 0},
                PrintPicture.POS_PrintBMP(bitmap, 12, 3));
    }

    @Test
    public void printPictureScalesToTheWidth() {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }

        // Width 8 halves the 16-pixel bitmap, so its height is round(2*8/16) = 1. The eight black
        // pixels become the left four dots, giving 0xF0.
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 1, 0, 1, 0, (byte) 0xF0},
                PrintPicture.POS_PrintBMP(bitmap, 8, 0));
    }
}
