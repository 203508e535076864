/*
 * Holds small file helpers and a resumable downloader. The static helpers create and recursively
 * delete directories, split paths into a name and an extension, format byte counts and millisecond
 * durations, and get a remote size through a blocking HEAD request. DownloadTask runs downloads on
 * a shared bounded thread pool and writes into savePath plus the .download suffix. It renames that
 * temp file to savePath once the stream ends, and subclasses get progress, success and error
 * callbacks on the main thread. Callers start it through one of the download overloads, which hand
 * doInBackground its parameters in a fixed order.
 */
package io.lanrilix.tm.browser.common;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Managing files And convert file size to string representation
 */

public class FileUtil {

    /**
     * Suffix added to savePath while a download is in progress; both downloadInternal methods
     * write to that file and rename it to savePath only after the whole stream has been read.
     */
    public static final String TEMP_FILE_EXTENSION = ".download";
    public final static String TEMP_THUMBNAIL_EXTENSION = ".thumbnail";

    public static long getFileSizeFromURL(String url) {
        long size = -1;
        try {
            // execute(...).get() blocks the calling thread until the background HEAD request
            // finishes; any failure, including interruption, leaves the result at -1.
            size = new DownloadFileSizeTask().execute(url).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    private static class DownloadFileSizeTask extends AsyncTask<String, Void, Long> {

        @Override
        protected Long doInBackground(String... params) {
            return getFileSize(params[0]);
        }
    }

    /**
     * A HEAD request returns headers without a body, so only Content-Length is read;
     * getContentLength gives -1 when that header is missing or does not fit in an int, and an
     * empty url or any exception also gives -1.
     */
    private static long getFileSize(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            return conn.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Creates a directory if it does not exists
     *
     * @param dir
     */
    public static boolean mkdirs(File dir) {
        // Returns true whenever something exists at the path, without checking that it is a
        // directory.
        if (dir.exists()) {
            return true;
        }
        return dir.mkdirs();
    }

    /**
     * Delete file or directory that contains files And sub-directory
     *
     * @param file
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            return false;
        }

        try {
            // listFiles returns null for a plain file, so a file skips the loop and is removed by
            // the final delete; for a directory the children go first because File.delete fails on
            // a directory that still has entries.
            File[] files = file.listFiles();
            if (files != null) {
                for (File temp : files) {
                    if (temp.isDirectory()) {
                        // The results of the nested deletes are not collected; only the outcome
                        // for the top-level file is returned.
                        delete(temp);
                    } else {
                        temp.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.delete();
    }

    /**
     * Get file extension from pathFile
     *
     * @param pathFile
     */
    public static String getFileExtention(String pathFile) {
        // With no dot, lastIndexOf gives -1, so the start is 0 and the whole string is returned;
        // "a.tar.gz" gives "gz".
        return pathFile.substring(pathFile.lastIndexOf(".") + 1, pathFile.length());
    }

    /**
     * Convert size in byte to readable string
     *
     * @param sizeInBytes
     */
    public static String convertToStringRepresentation(final long sizeInBytes) {
        // Zero and negative sizes return a bare "0" with no unit.
        if (sizeInBytes < 1) {
            return "0";
        }
        long[] dividers = new long[]{TB, GB, MB, KB, 1};
        String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        if (sizeInBytes < 1) {
            throw new IllegalArgumentException("Invalid file size: " + sizeInBytes);
        }
        String result = null;
        // Dividers run from largest to smallest, so the first one not above the size picks the
        // unit: 1536 bytes fails TB, GB and MB, matches KB and becomes format(1536, 1024, "KB") =
        // "1.5 KB", while 500 bytes falls through to divider 1 and becomes "500.0 B".
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (sizeInBytes >= divider) {
                result = format(sizeInBytes, divider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Convert time in milliseconds to readable format hh:mm:ss
     */
    public static String convertToStringTime(long millis) {
        // 3725000 ms gives 3725 s % 60 = 5 seconds, 62 min % 60 = 2 minutes and 1 hour, so
        // "01:02:05"; hours are not wrapped and can grow past two digits.
        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60));
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private static String format(final long value, final long divider, final String unit) {
        final double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %s", Double.valueOf(result), unit);
    }

    /**
     * Binary units, so one KB is 1024 bytes and each larger unit is 1024 times the one before.
     */
    private static final long KB = 1024;
    private static final long MB = KB * KB;
    private static final long GB = MB * KB;
    private static final long TB = GB * KB;

    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // lastIndexOf gives -1 when no separator exists, making beginIndex 0. For "/a/b/song.mp3"
        // the slice runs from 5 to 9, giving "song"; with no dot, or with the last dot before the
        // last separator as in "/a.b/file", everything after the separator is returned.
        int beginIndex = path.lastIndexOf(File.separator) + 1;
        int endIndex = path.lastIndexOf(".");
        if (endIndex < beginIndex) {
            return path.substring(beginIndex);
        }
        return path.substring(beginIndex, endIndex);
    }

    /**
     * RESULT_OK leads to onSuccess and any other code to onError. Progress values come in pairs of
     * bytes so far and expected total.
     */
    public static abstract class DownloadTask<T> extends AsyncTask<Object, Long, Integer> {
        public static final int RESULT_OK = 0;
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_EXCEPTION = 2;

        /**
         * A weak reference lets the target be collected while the download runs, so getTarget can
         * return null.
         */
        protected WeakReference<T> ref;

        public DownloadTask(T ref) {
            this.ref = new WeakReference<T>(ref);
        }

        private final static int KEEP_ALIVE = 1;

        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        /**
         * The queue holds at most 128 waiting tasks. When it is full and all MAXIMUM_POOL_SIZE
         * threads are busy, DiscardOldestPolicy drops the oldest queued download, which then never
         * runs and never calls back.
         */
        private static final BlockingQueue<Runnable> sPoolWorkQueue =
                new LinkedBlockingDeque<>(128);
        /**
         * An {@link Executor} that can be used to execute tasks in parallel.
         */
        private static final ThreadPoolExecutor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue,
                new ThreadPoolExecutor.DiscardOldestPolicy());

        /**
         * Milliseconds, used for both the connect timeout and the read timeout on the HTTP path;
         * the file: path sets no timeout.
         */
        private final static int TIMEOUT = 20000;
        private final static int BUFFER_SIZE = 1024;

        private static String path = null;

        public abstract void onProgress(long currentPos, long maxVal);

        public abstract void onError(int errorCode);

        public abstract void onSuccess();

        public T getTarget() {
            return ref.get();
        }

        /**
         * Download file to folder, default force download if file is exist
         *
         * @param urlLink
         * @param savePath
         * @param newPath
         * @param acessToken
         */
        public void download(String urlLink, String savePath, String[] newPath, String acessToken) {
            // Passes force=true, so an existing temp file is resumed and kept on failure, together
            // with the 20-second default timeout.
            download(urlLink, savePath, true, TIMEOUT, acessToken);
        }

        /**
         * Download file to folder, default force download
         *
         * @param urlLink
         * @param savePath
         * @param force
         * @param acessToken
         */
        public void download(String urlLink, String savePath, boolean force, String acessToken) {
            download(urlLink, savePath, force, TIMEOUT, acessToken);
        }

        /**
         * Download file to folder
         *
         * @param force
         * @param timeout
         * @param accessToken
         */
        public void download(String urlLink, String savePath, boolean force, int timeout, String accessToken) {
            // Runs on DOWNLOAD_EXECUTOR instead of AsyncTask's default serial executor, so several
            // downloads proceed at once; an AsyncTask instance can be executed only once, so each
            // download needs a new task.
            executeOnExecutor(DOWNLOAD_EXECUTOR, urlLink, savePath, force, timeout, accessToken);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // The casts follow the order passed by download(); a value of the wrong type throws
            // ClassCastException on the worker thread.
            String urlToDownload = (String) params[0];
            String dirtyPath = (String) params[1];
            boolean force = (Boolean) params[2];
            int timeout = (Integer) params[3];
            String accessToken = (String) params[4];
            // Only URLs starting with "file:" (case-sensitive) take the URLConnection path, which
            // sends no token and no Range header; everything else goes through HttpURLConnection.
            if (urlToDownload.matches("file:.*")) {
                return downloadInternal(urlToDownload, dirtyPath, force, timeout);
            } else {
                return downloadInternal(urlToDownload, dirtyPath, force, timeout, accessToken);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread with the (bytes so far, total) pair published by
            // downloadInternal.
            onProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread; once cancel() has been called, AsyncTask calls onCancelled
            // instead of this method.
            if (result == RESULT_OK) {
                onSuccess();
            } else {
                onError(result);
            }
        }

        public void setTarget(T target) {
            if (ref != null) {
                ref.clear();
                ref = null;
            }
            ref = new WeakReference<T>(target);
        }

        private int downloadInternal(String urlStr, String savePath, boolean force, int timeout, String accessToken) {
            InputStream is = null;
            RandomAccessFile raf = null;
            try {
                //Create folder
                File targetFile = new File(savePath + FileUtil.TEMP_FILE_EXTENSION);
                if (null != targetFile.getParentFile()) {
                    FileUtil.mkdirs(targetFile.getParentFile());
                }

                //Create file let end-user check
                long totalRead = 0;
                // force=false throws away any earlier temp file so the download starts from byte
                // 0; force=true keeps it for resuming.
                if (!force) {
                    FileUtil.delete(targetFile);
                }
                targetFile.createNewFile();

                //Read and save byte request
                raf = new RandomAccessFile(targetFile, "rw");
                // resume from the end of the existing temp file
                if (force) {
                    // When resuming with 5000 bytes already in the temp file, writing continues at
                    // offset 5000 and the request asks for "bytes=5000-".
                    totalRead = raf.length();
                    raf.seek(totalRead);
                }
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                urlConnection.setRequestProperty("Range", "bytes=" + totalRead + "-");
                if (null != accessToken) {
                    urlConnection.setRequestProperty("ACCESS_TOKEN", accessToken);
                }
                // setFollowRedirects below is static and changes the default for every
                // HttpURLConnection created later in the process.
                urlConnection.setInstanceFollowRedirects(true);
                //Handle when redirect url
                HttpURLConnection.setFollowRedirects(true);

                // getResponseCode sends the request. HttpURLConnection does not follow a redirect
                // that changes protocol, such as http to https, so 301, 302 and 303 are handled
                // below by one manual hop, and other codes such as 206 fall through.
                int status = urlConnection.getResponseCode();
                boolean redirect = false;
                // normally, 3xx is redirect
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }

                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = urlConnection.getHeaderField("Location");

                    // open the new connection again
                    URL redirectUrl = new URL(newUrl);
                    // Only one hop is taken; a 3xx from the redirect target is not examined again.
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) redirectUrl.openConnection();
                    urlConnection.setConnectTimeout(timeout);
                    urlConnection.setReadTimeout(timeout);
                    urlConnection.setRequestProperty("Range", "bytes=" + totalRead + "-");
                    // the access token only goes to the origin it was issued for
                    if (null != accessToken && isSameOrigin(url, redirectUrl)) {
                        urlConnection.setRequestProperty("ACCESS_TOKEN", accessToken);
                    }
                }
                // For the original connection this does nothing because getResponseCode already
                // connected; for a redirect connection it sends the request.
                urlConnection.connect();
                // A server that ignores the Range header answers 200 with the whole file, so the
                // temp file starts over instead of getting it appended.
                if (totalRead > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    raf.setLength(0);
                    totalRead = 0;
                }

                is = urlConnection.getInputStream();
                int len = 0;
                // A 206 reply's Content-Length covers only the requested range, so adding the
                // bytes already on disk gives the full size: 3000 remaining plus 5000 resumed
                // reports a total of 8000.
                long contentLength = urlConnection.getContentLength() + totalRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((len = is.read(buffer)) != -1) {
                    // Cancellation is checked once per 1 KB chunk; a cancelled forced download
                    // keeps its partial temp file so it can resume later.
                    if (isCancelled()) {
                        if (!force) {
                            FileUtil.delete(targetFile);
                        }
                        return RESULT_CANCEL;
                    }
                    raf.write(buffer, 0, len);
                    totalRead += len;
                    publishProgress(totalRead, contentLength);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!force) {
                    // Only non-forced downloads remove the partial temp file; forced ones keep it
                    // for the next resume.
                    FileUtil.delete(new File(savePath + FileUtil.TEMP_FILE_EXTENSION));
                }
                return RESULT_EXCEPTION;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Reached only when the stream ended without cancellation or an exception; the temp
            // file becomes the final file at savePath.
            new File(savePath + FileUtil.TEMP_FILE_EXTENSION).renameTo(new File(savePath));
            return RESULT_OK;
        }

        private static boolean isSameOrigin(URL a, URL b) {
            int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
            int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
            return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                    && a.getHost().equalsIgnoreCase(b.getHost())
                    && portA == portB;
        }

        private int downloadInternal(String urlStr, String savePath, boolean force, int timeout) {
            RandomAccessFile raf = null;
            try {
                //Create folder
                File targetFile = new File(savePath + FileUtil.TEMP_FILE_EXTENSION);

                if (null != targetFile.getParentFile()) {
                    FileUtil.mkdirs(targetFile.getParentFile());
                }

                //Create file let end-user check
                long totalRead = 0;
                if (!force) {
                    FileUtil.delete(targetFile);
                }
                targetFile.createNewFile();

                //Read and save byte request
                raf = new RandomAccessFile(targetFile, "rw");
                // resume from the end of the existing temp file
                if (force) {
                    totalRead = raf.length();
                    raf.seek(totalRead);
                }
                URL url = new URL(urlStr);

                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // Here contentLength is the whole file's size, because the stream starts at byte 0
                // and skip moves past the part already saved; with 5000 bytes on disk, progress
                // starts at 5000 out of the full length.
                long contentLength = urlConnection.getContentLength();
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                // create a buffer...
                is.skip(totalRead);
                byte[] buffer = new byte[4096];
                int read = 0;

                while ((read = is.read(buffer)) != -1) {
                    // Cancellation is checked once per buffer, as on the HTTP path.
                    if (isCancelled()) {
                        is.close();
                        if (!force) {
                            FileUtil.delete(targetFile);
                        }
                        return RESULT_CANCEL;
                    }
                    totalRead += read;
                    // draw progress bar
                    publishProgress(totalRead, contentLength);
                    raf.write(buffer, 0, read);
                }
                is.close();
            } catch (Exception e) {
                // No stack trace is printed on this path; only RESULT_EXCEPTION reports the
                // failure.
                if (!force) {
                    FileUtil.delete(new File(savePath + FileUtil.TEMP_FILE_EXTENSION));
                }
                return RESULT_EXCEPTION;
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Same rename as the HTTP path, reached only after the whole stream has been copied.
            new File(savePath + FileUtil.TEMP_FILE_EXTENSION).renameTo(new File(savePath));
            return RESULT_OK;
        }
    }
}
