/*
 * Loads, scales and converts bitmaps from local files, drawable resources, video frames, URLs,
 * byte arrays and the live view hierarchy. The sized file and resource path reads only the image
 * bounds first. It then picks a power-of-two sample size from the width ratio, decodes at that
 * reduced size, and finally scales exactly to fit inside the requested box, recycling the
 * intermediate bitmap. The thumbnail and URL helpers start an AsyncTask and block on get(), so the
 * caller waits for the background result. Most failures are printed and come back as null rather
 * than thrown.
 */
package io.lanrilix.tm.browser.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Description  : 이미지 처리와 관련된 유틸클래스
 */
public class ImageUtil {

    /**
     * The drawable is detached before its bitmap is recycled, so the view stops drawing it first.
     * Any drawable that is not a BitmapDrawable makes the cast throw ClassCastException.
     */
    public static void recycleImageView(ImageView iv) {
        if (iv == null) return;
        BitmapDrawable bd = null;
        if (iv.getDrawable() != null)
            bd = (BitmapDrawable) iv.getDrawable();

        iv.setImageDrawable(null);

        if (bd != null && bd.getBitmap() != null) {
            bd.getBitmap().recycle();
        }

    }

    /**
     * Passes -1 bounds, which fall to the full-size branch of the overload below.
     */
    public static Bitmap resizeBitmap(final String filePath) {
        return resizeBitmap(filePath, -1, -1);
    }

    /**
     * 로컬 파일(경로) 이미지 비율 유지하면서  크기 조절
     */
    public static Bitmap resizeBitmap(final String filePath, int maxWidth, int maxHeight) {

        // Both bounds must be positive to scale; zero or a negative value decodes the file at full
        // size.
        if (maxWidth > 0 && maxHeight > 0) {
            BitmapFactory.Options optionsSizeOnly = new BitmapFactory.Options();
            optionsSizeOnly.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
            // memory is allocated.
            BitmapFactory.decodeFile(filePath, optionsSizeOnly);

            // The ratio uses width only. A 4000 px wide file with maxWidth 1000 gives 4.0, which
            // getInSampleSize turns into 4.
            float ratio = (float) optionsSizeOnly.outWidth / (float) maxWidth;

            BitmapFactory.Options optionsResize = new BitmapFactory.Options();
            optionsResize.inSampleSize = getInSampleSize((int) ratio);

            Bitmap bm = BitmapFactory.decodeFile(filePath, optionsResize);

            // Sampling only gets near the target in powers of two; this call scales to the exact
            // fitted size and recycles the sampled bitmap.
            bm = resizeBitmap(bm, maxWidth, maxHeight);

            return bm;
        } else {
            return BitmapFactory.decodeFile(filePath);
        }
    }

    public static Bitmap resizeBitmap(Resources res, int resId) {
        return resizeBitmap(res, resId, -1, -1);
    }

    /**
     * 리소스(drawable Id) 이미지 비율 유지하면서 크기 조절
     */
    public static Bitmap resizeBitmap(Resources res, int resId, int maxWidth, int maxHeight) {
        // Same two-pass decode as the file version, reading from a resource id instead of a path.
        if (maxWidth > 0 && maxHeight > 0) {
            BitmapFactory.Options optionsSizeOnly = new BitmapFactory.Options();
            optionsSizeOnly.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, optionsSizeOnly);

            float ratio = (float) optionsSizeOnly.outWidth / (float) maxWidth;

            BitmapFactory.Options optionsResize = new BitmapFactory.Options();
            optionsResize.inSampleSize = getInSampleSize((int) ratio);

            Bitmap bm = BitmapFactory.decodeResource(res, resId, optionsResize);

            bm = resizeBitmap(bm, maxWidth, maxHeight);

            return bm;
        } else {
            return BitmapFactory.decodeResource(res, resId);
        }

    }

    /**
     * Fits the bitmap inside maxWidth by maxHeight, keeping its aspect ratio. Comparing aspect
     * ratios decides which side is pinned to its maximum. For example, 2000x1000 into 1000x1000
     * gives ratio 2.0 >= 1.0, so the size is 1000x500. A 800x1600 image gives 0.5 < 1.0, so the
     * size is 500x1000. Because one side is always set to its maximum, smaller images are scaled
     * up as well.
     */
    private static Bitmap resizeBitmap(Bitmap original, int maxWidth, int maxHeight) {
        if (original == null) {
            return null;
        }

        int width = original.getWidth();
        int height = original.getHeight();
        float ratio = (float) width / (float) height;
        float dstRatio = (float) maxWidth / (float) maxHeight;

        if (ratio >= dstRatio) {
            width = maxWidth;
            height = (int) ((float) original.getHeight() * ((float) maxWidth / (float) original.getWidth()));
        } else {
            height = maxHeight;
            width = (int) ((float) original.getWidth() * ((float) maxHeight / (float) original.getHeight()));
        }

        Bitmap output = Bitmap.createScaledBitmap(original, width, height, true);
        // createScaledBitmap can hand back the same object when the size is unchanged, and
        // recycling it then would destroy the returned bitmap.
        if (output != original) {
            original.recycle();
        }

        return output;
    }

    /**
     * Returns the largest power of two not above n, and at least 1. n=0 gives 1, n=3 gives 2 and
     * n=4 gives 4.
     */
    private static int getInSampleSize(int n) {

        // Doubles until the value passes n, then halves once. For n=5 it goes 1, 2, 4, 8 and
        // returns 4. For n=0 the loop never runs and 1/2=0 is lifted to 1.
        int re = 1;
        while (re <= n) {
            re *= 2;
        }

        return Math.max(re / 2, 1);
    }

    /**
     * 동영상 파일의 썸네일 이미지 가져오기.
     */
    public static Bitmap getThumbnailFromFilepath(String filepath) {
        // Returns null if the path cannot be read or no frame is found. The retriever is released
        // in finally on every path.
        Bitmap bm = null;
        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filepath);
            bm = retriever.getFrameAtTime();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (retriever != null) {
                try { retriever.release(); } catch (Exception ignored) { }
            }
        }
        return bm;
    }

    /**
     * Pulls a frame with MediaMetadataRetriever off the calling thread. The callers block on
     * get(), so the result is used there and onPostExecute only defers to super.
     */
    private static class ThumbnailImageLoader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String filepath = params[0];

            Bitmap bm = null;

            MediaMetadataRetriever retriever = null;

            try {
                retriever = new MediaMetadataRetriever();
                // On API 14 and above it uses the overload that takes a request-header map, passed
                // empty here; older versions use the plain path form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    retriever.setDataSource(filepath, new HashMap<String, String>());
                else
                    retriever.setDataSource(filepath);
                bm = retriever.getFrameAtTime();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (retriever != null) {
                    try { retriever.release(); } catch (Exception ignored) { }
                }
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }

    }

    /**
     * 웹상으로의 이미지에 대한 URL 을 받아 썸네일 이미지 처리
     */
    public static Bitmap saveThumbnailFromURL(String url, String thumbImageFilePath) {

        Bitmap b = null;
        try {
            // execute(...).get() blocks the calling thread until the background frame grab ends.
            // An interrupt or execution failure is printed and leaves b null.
            b = new ThumbnailImageLoader().execute(url).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Writes a JPEG at quality 100 to the given path, replacing any existing file. A write
        // failure is only printed, and the bitmap is still returned.
        if (b != null) {
            File thumbFile = new File(thumbImageFilePath);
            try {
                OutputStream ostream = new FileOutputStream(thumbFile);
                b.compress(Bitmap.CompressFormat.JPEG, 100, ostream);

                ostream.flush();
                ostream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Same blocking frame grab as saveThumbnailFromURL, without writing a file.
     */
    public static Bitmap getThumbanilFromURL(String filepath) {

        Bitmap b = null;

        try {
            b = new ThumbnailImageLoader().execute(filepath).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    private static class ImageDownloadTask extends
            AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap b = null;

            HttpURLConnection conn = null;
            String link = params[0];

            try {
                URL downloadUrl = new URL(link);
                conn = (HttpURLConnection) downloadUrl.openConnection();
                // decodeStream yields null when the response is not a decodable image. The
                // connection is disconnected in finally either way.
                b = BitmapFactory.decodeStream(conn.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
        }
    }

    /**
     * 웹상의 이미지 URL 을 받아 이미지 가져오기
     */
    public static Bitmap getImageFromURL(String url) {
        Bitmap b = null;

        try {
            // Blocks on get() just as the thumbnail helpers do; any failure leaves null.
            b = new ImageDownloadTask().execute(url).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * AsyncTask 가 아닌 그냥 함수로 해당 URL 이미지 받아오기. AsyncTask 중첩 에러 피하기 위해
     */
    public static Bitmap getImageFromURLNonTask(String url) {
        // The download runs on the calling thread, so it has to be called off the main thread.
        // There, Android raises a network-on-main-thread exception, which the catch turns into
        // null.
        Bitmap b = null;
        HttpURLConnection conn = null;
        try {
            URL downloadUrl = new URL(url);
            conn = (HttpURLConnection) downloadUrl.openConnection();
            b = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return b;
    }

    public static byte[] getImageBytes(Bitmap p_bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output. A null bitmap
        // throws NullPointerException here.
        p_bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (baos.toByteArray() == null)
            return null;

        return baos.toByteArray();
    }

    /**
     * 바이트 배열을 비트맵으로 변환 해주는 함수
     */
    public static Bitmap getImage(byte[] image) {
        Bitmap bitmap = null;

        try {
            // decodeByteArray returns null for data it cannot decode. A null array throws
            // NullPointerException on image.length, which the Exception catch below turns into
            // null.
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (OutOfMemoryError e) {
            // Out Of Memory
            e.printStackTrace();
            bitmap = null;
        } catch (Exception e) {
            // Decoding error
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * 인풋 스트림을 바이트 배열로 만들어주는 함수
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // Copies in 1 KB chunks until read reports -1 at end of stream. The stream is left open
        // for the caller to close.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Captures the root view's drawing cache and crops it, starting below the status bar at full
     * width and one third of the view height. A null cache or a crop outside the bitmap throws and
     * is caught, returning null.
     */
    public static Bitmap getScreenShot(Context context, View view) {
        Bitmap bm = null;
        try {
            View v = view.getRootView();
            v.setDrawingCacheEnabled(true);
            bm = Bitmap.createBitmap(v.getDrawingCache(), 0,//top left x
                    getStatusBarSize(context),//top left y
                    v.getWidth(), v.getHeight() / 3);
            v.setDrawingCacheEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    public static byte[] getScreenShotByteArray(Context context, View view) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Bitmap bitmap = getScreenShot(context, view);
        if (bitmap == null)
            return null;

        // Compressed as JPEG at quality 80. A null capture returns null instead of an empty array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

        return baos.toByteArray();
    }

    public static int getStatusBarSize(Context context) {
        int statusBarHeight = 0;
        // Looks up the platform dimension by name. When no such resource exists, the id is 0 and
        // the height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0)
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);

        return statusBarHeight;
    }
}
