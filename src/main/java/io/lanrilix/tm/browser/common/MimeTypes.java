package io.lanrilix.tm.browser.common;

import java.io.File;
import java.net.URLConnection;

public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * From the file name's extension; null when unknown.
     */
    public static String getMimeType(File file) {
        return URLConnection.guessContentTypeFromName(file.getName());
    }
}
