/*
 * Produces small previews of files: the first lines of a text file, and bitmaps from a video
 * thumbnail or an image file, scaled to fit a bounding size with the aspect ratio kept. Both
 * bitmap paths read the bounds only from maxBounds.right and maxBounds.bottom, as maximum width
 * and height. Any non-IO exception in those paths is wrapped in an IOException, so callers handle
 * a single exception type. Whenever a bitmap is replaced by a scaled or rotated copy, the replaced
 * one is recycled.
 */
package com.jalnetra.scatter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class FilePreviews {

    /** Returns preview text from a text file; at most maxlines lines are kept,
     * followed by an extra line break if the file is longer.
     * @throws IOException
     */
    public static CharSequence getPreviewTextOfTextFile(String textFilePath, int maxlines) throws IOException {
        // The buffer itself is returned as the CharSequence.
        StringBuffer buf = new StringBuffer();
        // FileReader uses the platform default charset, and try-with-resources closes the reader
        // even when reading throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(textFilePath), 1000 /* chars */)) {
            String s;
            int l=0;
            while ( (s = reader.readLine()) != null ) {
                l++;
                // A separator goes before every line except the first. With maxlines 2 and lines
                // "a", "b", "c", the result is "a\nb\n\n", so a cut file ends with two line
                // breaks. With maxlines 0, a non-empty file gives just "\n".
                if(buf.length() > 0) buf.append("\n");
                if(l > maxlines) {
                    // Too big!
                    buf.append("\n");
                    break;
                } else {
                    buf.append(s);
                }
            }
        }

        return buf;
    }

    // Thumbnail kind passed to ThumbnailUtils
    static final int VIDEO_THUMBNAIL_KIND = MediaStore.Video.Thumbnails.MINI_KIND;

    public static Bitmap getPreviewImageOfVideoFile(Context context, String sourceFilePath, Rect maxBounds) throws IOException {

        try {
            if(sourceFilePath == null)
                throw new IOException("No source file for preview");

            // Only right and bottom are read, so a rect with a non-zero left or top is still
            // measured from zero.
            int maxpixx = maxBounds.right;
            int maxpixy = maxBounds.bottom;

            // A null result, for example when no frame can be extracted, is turned into an
            // IOException below.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(sourceFilePath, VIDEO_THUMBNAIL_KIND);

            if(bm == null)
                throw new IOException("No video thumbnail loaded for "+sourceFilePath);

            // Shrink it to fit
            float ratio = (float)bm.getWidth() / (float)bm.getHeight();
            int newwidth = bm.getWidth();
            int newheight = bm.getHeight();

            // Height is capped first, then width, each time keeping the ratio. A 640x480 frame
            // into 320x320 becomes 426x320, then 320x240.
            if(newheight > maxpixy) {
                // too tall
                newheight = maxpixy;
                newwidth = (int)((float)newheight * ratio);
            }

            if(newwidth > maxpixx) {
                // too wide
                newwidth = maxpixx;
                newheight = (int)((float)newwidth / ratio);
            }

            // A copy is made only when the size changed; the original is recycled because only the
            // copy is returned.
            if(bm.getHeight() != newheight || bm.getWidth() != newwidth) {
                Bitmap resized = Bitmap.createScaledBitmap(bm, newwidth, newheight, /*filter=*/true);
                // Ditch the original
                bm.recycle();
                return resized;
            } else {
                return bm;
            }
        } catch(IOException e) {
            // IOExceptions pass through unchanged so that they are not wrapped twice by the clause
            // below.
            throw e;
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    public static Bitmap getPreviewImageOfImageFile(Context context, String sourceFilePath, Rect maxBounds) throws IOException {
        // Defaults to filtered rescaling to the exact fit size.
        return getPreviewImageOfImageFile( context, sourceFilePath, maxBounds, true);
    }

    public static Bitmap getPreviewImageOfImageFile(Context context, String sourceFilePath, Rect maxBounds, boolean scaleUsingPixelInterpolation) throws IOException {

        try {
            if(sourceFilePath == null)
                throw new IOException("No source file for preview");

            // Get EXIF orientation
            int orientation = ExifInterface.ORIENTATION_NORMAL; // default
            // A missing file, a missing tag (parseInt of null throws) or an unparsable value all
            // leave the orientation at normal.
            try {
                ExifInterface exif = new ExifInterface(sourceFilePath);
                String styleString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                orientation = Integer.parseInt(styleString);
            } catch(Exception e) { }


            // Rotated images swap the bounds
            int reqWidth, reqHeight;

            // Images tagged 90 or 270 are stored sideways, so the bounds are swapped for sampling
            // and fitting; after the later rotation the result lines up with the original bounds.
            switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_ROTATE_90:
                reqWidth = maxBounds.bottom;
                reqHeight = maxBounds.right;
                break;
            default:
                reqWidth = maxBounds.right;
                reqHeight = maxBounds.bottom;
            }

            // Check image dimensions
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            opts.inJustDecodeBounds = true;

            InputStream inp = new FileInputStream(sourceFilePath);
            BitmapFactory.decodeStream(inp, null, opts);
            inp.close();


            int rawHeight = opts.outHeight;
            int rawWidth = opts.outWidth;

            float srcAspectRatio = (float)rawWidth / rawHeight;

            int newWidth  = rawWidth;
            int newHeight = rawHeight;
            int sampleSize = 1;

            // Halve the size while it is still at least twice the requested size
            while(newWidth/2 >= reqWidth || newHeight/2 >= reqHeight) {
                // Bounds must be positive: with a zero bound, 0/2 >= 0 keeps this loop running. A
                // 4000x3000 image into 500x500 halves to 2000x1500, then 1000x750, then 500x375,
                // giving sampleSize 8. Because the test uses "or", halving continues while either
                // side still has room.
                newWidth/=2;
                newHeight/=2;
                sampleSize *= 2;
            }

            // Shrink it to fit
            if(newHeight > reqHeight) {
                // too tall
                newHeight = reqHeight;
                // The same height-then-width cap as the video path, using the raw aspect ratio.
                newWidth = (int)((float)newHeight * srcAspectRatio);
            }

            if(newWidth > reqWidth) {
                // too wide
                newWidth = reqWidth;
                newHeight = (int)((float)newWidth / srcAspectRatio);
            }

            Bitmap bm;

            {
                // Load the image for real
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The decoder subsamples by the power-of-two sampleSize, so the 4000x3000 example
                // decodes at about 500x375 before any exact resize.
                options.inSampleSize = sampleSize;

                inp = new FileInputStream(sourceFilePath);
                try {
                    bm = BitmapFactory.decodeStream(inp, null, options);
                } finally {
                    inp.close();
                }

                if(bm == null)
                    throw new IOException("No image loaded for "+sourceFilePath);

                // When false, the subsampled bitmap is kept as decoded; after the loop, each side
                // is below twice its requested size.
                if(scaleUsingPixelInterpolation) {
                    if(bm.getHeight() != newHeight || bm.getWidth() != newWidth) {
                        Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight, /*filter=*/true);
                        // Ditch the original
                        bm.recycle();
                        bm = resized;
                    }
                }

                // Correct EXIF orientation
                switch (orientation) {
                    // Normal orientation returns at once. The two flip cases leave the bitmap as
                    // decoded.
                    case ExifInterface.ORIENTATION_NORMAL:
                        return bm;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        // Rotation happens after scaling, so the matrix works on the smaller
                        // bitmap.
                        bm = rotateBitmap(bm, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bm = rotateBitmap(bm, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bm = rotateBitmap(bm, 270);
                        break;
                } // end switch
                return bm;
            }
        } catch(IOException e) {
            throw e;
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Rotates by the given degrees with filtering and recycles the input, so callers must use only
     * the returned bitmap.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        return rotatedBitmap;
    }
}
