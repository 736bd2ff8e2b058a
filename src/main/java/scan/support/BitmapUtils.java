/*
 * Turns camera frames and content URIs into Bitmaps, and writes and prunes scratch image files. A
 * camera frame goes from YUV planes to an NV21 buffer and through JPEG, then is decoded and
 * optionally rotated. A URI image is decoded whole, or downsampled and recompressed toward a 2 MiB
 * budget. saveBitmap and deleteStaleImages share the imgs folder under the app's files directory.
 */
package scan.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class BitmapUtils {

  public static Bitmap imageProxyToBitmap(ImageProxy image,int rotation) {
    ImageProxy.PlaneProxy[] planes = image.getPlanes();

    ByteBuffer yBuffer = planes[0].getBuffer();
    ByteBuffer uBuffer = planes[1].getBuffer();
    ByteBuffer vBuffer = planes[2].getBuffer();

    int w = image.getWidth(), h = image.getHeight();
    // NV21 needs a full-resolution Y plane plus half-height interleaved chroma: for 640x480 that
    // is 307200 + 640*240 = 460800 bytes.
    byte[] nv21 = new byte[w * h + w * ((h + 1) / 2)];

    // rows by their stride; then V,U pairs (U and V are swapped)
    for (int row = 0; row < h; row++) {
      // Seeking to row*rowStride skips the padding at the end of each source row, so only w bytes
      // per row land in the packed buffer.
      yBuffer.position(row * planes[0].getRowStride());
      yBuffer.get(nv21, row * w, w);
    }
    for (int row = 0; row < (h + 1) / 2; row++) {
      for (int col = 0; col < w / 2; col++) {
        nv21[w * h + row * w + col * 2] = vBuffer.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
        nv21[w * h + row * w + col * 2 + 1] = uBuffer.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
      }
    }

    // Encoding to JPEG at quality 90 and decoding back turns the NV21 data into a Bitmap; any
    // rotation is then applied to the decoded pixels.
    YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
    ByteArrayOutputStream out = new ByteArrayOutputStream(nv21.length);
    yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, out);
    byte[] imageBytes = out.toByteArray();

    Bitmap data= BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    if (rotation!=0) {
      Matrix matrix=new Matrix();
      matrix.postRotate(rotation);
      return Bitmap.createBitmap(data,0,0,data.getWidth(),data.getHeight(),matrix,true);
    }
    return data;
  }

  /**
   * Decodes an image URI while keeping its estimated ARGB_8888 size near 2 MiB; returns null when
   * a stream fails with IOException.
   */
  public static Bitmap decodeUri(Context context, Uri selectedImage) {

    try {
      // Decode image dimensions only
      InputStream i1 = context.getContentResolver().openInputStream(selectedImage);
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(i1, null, o);
      i1.close();

      // Estimated size at 4 bytes per pixel: 4000x3000 gives 48000000 bytes, far above the
      // 2097152-byte limit.
      int sz = o.outWidth * o.outHeight * 4;
      if (sz <= 2 * 1024*1024) {    // if less than 2Mb, just return it
        try {
          InputStream i = context.getContentResolver().openInputStream(selectedImage);
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
          Bitmap b= BitmapFactory.decodeStream(i, null, o2);
          if (i!=null) i.close();
          return b;
        }
        catch(IOException e) {
          e.printStackTrace();
          return null;
        }
      }

      o.inJustDecodeBounds = false;
      o.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // Scaling both sides by sqrt(rate) makes maxW*maxH*4 about 2 MiB: for 4000x3000 the root is
      // about 0.209, giving maxW 836 and maxH 627.
      double rate=2*1024*1024/(float)sz;

      int maxW=(int)(o.outWidth*Math.sqrt(rate));
      int maxH=(int)(o.outHeight*Math.sqrt(rate));
      int scale = 1;
      if (o.outHeight > maxH || o.outWidth > maxW) {
        final int halfHeight = o.outHeight / 2;
        final int halfWidth = o.outWidth / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / scale) >= maxH
                && (halfWidth / scale) >= maxW) {
          scale *= 2;
        }
      }
      // Tracing 4000x3000: the halves are 2000 and 1500, and scale goes 1, 2, 4, stopping when
      // 1500/4 = 375 drops below 627, so the decode is 1000x750.
      o.inSampleSize = scale;

      // Decode bitmap with inSampleSize set
      InputStream i2 = context.getContentResolver().openInputStream(selectedImage);
      Bitmap b= BitmapFactory.decodeStream(i2, null, o);
      i2.close();

      // A decode still above 2 MiB is JPEG-encoded from quality 95 down in steps of 5 until the
      // bytes fit, with quality 15 as the last try. The result is decoded back.
      if (b.getByteCount()>2*1024*1024) {
        ByteArrayOutputStream imgBuffer = new ByteArrayOutputStream();
        int quality=95;
        do {
          imgBuffer.reset();
          b.compress(Bitmap.CompressFormat.JPEG,quality,imgBuffer);
          quality-=5;
          if (imgBuffer.toByteArray().length<=2*1024*1024) break;
        }
        while(quality>10);
        byte[] bytes= imgBuffer.toByteArray();
        b=BitmapFactory.decodeByteArray(bytes,0,bytes.length);
      }
      return b;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Deletes regular files in imgs last modified more than 120000 ms (two minutes) ago; a missing
   * folder returns quietly, and exceptions are only logged.
   */
  public static void deleteStaleImages(Context ctx) {
    try {
      File dir = new File(ctx.getFilesDir() + "/imgs/");
      if (!dir.exists() || !dir.isDirectory()) return;
      File[] files = dir.listFiles();
      if (files == null) return;

      long time = System.currentTimeMillis();
      for (File file : files) {
        if (file==null||!file.exists()||!file.isFile()) continue;
        if (time-file.lastModified()>2*60*1000) file.delete();
      }
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Writes the bitmap as lossless PNG data into a new file in imgs and returns its file Uri, or
   * null when writing fails.
   */
  public static Uri saveBitmap(Context ctx,Bitmap frame) {
    String prefix="BMP_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()))+"_";
    File dir=new File(ctx.getFilesDir()+"/imgs/");
    if (!dir.exists()) dir.mkdirs();
    File f=null;
    try {
      // createTempFile adds a random part between prefix and suffix, so saves within the same
      // second get different names.
      f=File.createTempFile(prefix,".bmp",dir);
      f.setWritable(true);
    }
    catch(IOException e) { e.printStackTrace(); }
    try(FileOutputStream stream=new FileOutputStream(f)) {
      frame.compress(Bitmap.CompressFormat.PNG,100,stream);
      stream.flush();
      stream.close();
      return Uri.fromFile(f);
    }
    catch(IOException e) { e.printStackTrace(); }
    return null;
  }

}
