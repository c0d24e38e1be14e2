/*
 * Decodes an image file shrunk by a power of two so that it roughly fits a given box. It reads the
 * image size first without decoding pixels, then decodes once with the sample size worked out from
 * that size.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

final class SentenceImages {
   private SentenceImages() {
   }

   static Bitmap decode(File file, int maxWidth, int maxHeight) {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      // A file that cannot be read as an image reports no positive size, so null is returned
      // without a second decode.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
         return null;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
      return BitmapFactory.decodeFile(file.getPath(), options);
   }

   static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
      // Any non-positive size or limit gives 1, which decodes at full size.
      if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
         return 1;
      }
      final double ratio = Math.max((double) width / maxWidth,
            (double) height / maxHeight);
      int sampleSize = 1;
      // The factor doubles only while the doubled value still fits within the ratio, so the larger
      // side never ends up below its limit. For 4000x3000 into 1000x1000 the ratio is 4, giving 4;
      // a ratio of 3.9 gives 2.
      while (sampleSize << 1 <= ratio) {
         sampleSize <<= 1;
      }
      return sampleSize;
   }
}
