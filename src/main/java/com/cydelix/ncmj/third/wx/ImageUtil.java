/*
 * Turns bitmaps into PNG or JPEG bytes and builds thumbnails from image files. A thumbnail is
 * first decoded at a power-of-two reduction, then scaled exactly and, with crop, cut to the bound
 * around its centre. Each intermediate bitmap is recycled once replaced, so only the returned one
 * stays usable.
 */
package com.cydelix.ncmj.third.wx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the WeChat share messages.
 */
public class ImageUtil
{
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle)
    {
        return compress(bmp, Bitmap.CompressFormat.PNG, needRecycle);
    }

    public static byte[] bmpToByteArrayJPEG(Bitmap bmp, boolean needRecycle)
    {
        return compress(bmp, Bitmap.CompressFormat.JPEG, needRecycle);
    }

    private static byte[] compress(Bitmap bmp, Bitmap.CompressFormat format, boolean needRecycle)
    {
        // A null bitmap yields null bytes rather than an exception.
        if (bmp == null)
        {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value; JPEG is written at its highest quality.
        bmp.compress(format, 100, output);
        // After recycle the caller's bitmap can no longer be drawn or compressed, so pass true
        // only when it isn't needed again.
        if (needRecycle)
        {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Decodes the image at path scaled to the height x width bound. With crop it covers the bound
     * and what stands out is cut off evenly on both sides; without crop the whole image fits
     * inside. Returns null when the file can't be decoded.
     */
    public static Bitmap extractThumbNail(String path, int height, int width, boolean crop)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        // A missing or undecodable file leaves no positive bounds, so this returns null before
        // either scale could divide by zero.
        if (imageWidth <= 0 || imageHeight <= 0)
        {
            return null;
        }

        float widthScale = (float) width / imageWidth;
        float heightScale = (float) height / imageHeight;
        // Example with a 600 x 200 image and a 100 x 100 bound: widthScale 1/6 and heightScale
        // 0.5; crop takes 0.5, giving 300 x 100, and fitting takes 1/6, giving 100 x 33.
        float scale = crop ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);

        // Decode at the largest power-of-two reduction that still keeps enough pixels for the scale.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // With scale 1/6: 1/6 x 2 = 0.33 gives 2, 1/6 x 4 = 0.67 gives 4, and 1/6 x 8 = 1.33
        // stops, so the 600 x 200 image decodes at 150 x 50, still no smaller than the 100 x 33
        // target.
        while (scale * options.inSampleSize * 2 <= 1)
        {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null)
        {
            return null;
        }

        // Sizes come from the original bounds, not the sampled bitmap, so the sample size never
        // changes the result; max(1, …) keeps a very thin image from rounding to zero, which
        // createScaledBitmap rejects.
        int scaledWidth = Math.max(1, Math.round(imageWidth * scale));
        int scaledHeight = Math.max(1, Math.round(imageHeight * scale));
        Bitmap result = replace(decoded, Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true));
        if (crop)
        {
            int cropWidth = Math.min(scaledWidth, width);
            int cropHeight = Math.min(scaledHeight, height);
            result = replace(result, Bitmap.createBitmap(result, (scaledWidth - cropWidth) / 2,
                    (scaledHeight - cropHeight) / 2, cropWidth, cropHeight));
        }
        return result;
    }

    private static Bitmap replace(Bitmap old, Bitmap replacement)
    {
        // The create methods may hand back the same bitmap when nothing changes, and recycling it
        // then would destroy the result.
        if (replacement != old)
        {
            old.recycle();
        }
        return replacement;
    }
}
