/*
 * Routes a DELETE that has a non-null body through a hand-built HttpURLConnection, and passes
 * every other request to HurlStack. The response is turned into Volley's HttpResponse from the
 * status code, the header fields, the content length and the matching stream.
 */
package io.lanrilix.tm.browser.common;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HurlStack sends DELETE without a body. This stack also writes the form body of a DELETE
 * request; every other request goes through HurlStack unchanged.
 */
public class CustomHurlStack extends HurlStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // getBody is called only for DELETE; for any other method body stays null and the request
        // goes to super.
        byte[] body = request.getMethod() == Request.Method.DELETE ? request.getBody() : null;
        if (body == null)
            return super.executeRequest(request, additionalHeaders);

        // Uses HurlStack's createConnection hook, so any override of it also applies here.
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // Request headers go in after the additional ones, so on a duplicate key the request's own
        // value wins.
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> h : headers.entrySet())
            connection.setRequestProperty(h.getKey(), h.getValue());
        // Set after the header loop, so it replaces any Content-Type header with the request's
        // body content type.
        connection.setRequestProperty("Content-Type", request.getBodyContentType());
        connection.setRequestMethod("DELETE");
        // setDoOutput is required before getOutputStream; writing the body and closing the stream
        // happen before the response code is read.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }

        int code = connection.getResponseCode();
        List<Header> responseHeaders = new ArrayList<>();
        // HttpURLConnection lists the status line under a null key; skipping it keeps real headers
        // only, with one Header per value.
        for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet())
            if (h.getKey() != null)
                for (String value : h.getValue()) responseHeaders.add(new Header(h.getKey(), value));
        // Responses with status 400 and above carry their body in the error stream, because
        // getInputStream throws for them.
        return new HttpResponse(code, responseHeaders, connection.getContentLength(),
                code >= 400 ? connection.getErrorStream() : connection.getInputStream());
    }
}
