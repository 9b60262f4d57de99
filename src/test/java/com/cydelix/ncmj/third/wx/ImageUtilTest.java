/*
 * Checks extractThumbNail on a 600 x 200 image of three 200-pixel colour bands. Fitting into 100 x
 * 100 keeps the 3:1 shape, and cropping keeps only the green middle band.
 */
package com.cydelix.ncmj.third.wx;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thumbnailFitsTheBoundOrCropsItsMiddle() throws Exception
    {
        // Three bands, red, green and blue, side by side in a 600 x 200 image.
        Bitmap bands = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int x = 0; x < 600; x++)
        {
            for (int y = 0; y < 200; y++)
            {
                bands.setPixel(x, y, colors[x / 200]);
            }
        }
        File file = folder.newFile("bands.png");
        Files.write(file.toPath(), ImageUtil.bmpToByteArray(bands, true));

        Bitmap fitted = ImageUtil.extractThumbNail(file.getPath(), 100, 100, false);
        // Scale 1/6 gives 600 / 6 = 100 and 200 / 6 = 33.3, which rounds to 33.
        assertEquals("100 x 33", fitted.getWidth() + " x " + fitted.getHeight());

        Bitmap cropped = ImageUtil.extractThumbNail(file.getPath(), 100, 100, true);
        assertEquals("100 x 100", cropped.getWidth() + " x " + cropped.getHeight());
        // Crop scale 0.5 gives 300 x 100, and the offset (300 - 100) / 2 = 100 keeps exactly the
        // green band. The columns tested sit a few pixels in from the edges, where filtered
        // scaling can blend in red or blue.
        assertEquals(Color.GREEN, cropped.getPixel(5, 50));
        assertEquals(Color.GREEN, cropped.getPixel(94, 50));
    }
}
