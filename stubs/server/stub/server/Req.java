// Stand-in for the app's own REST server: one parsed request (query, form, multipart or JSON body).
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Req {
    final String method;
    /** Path segments after the host, e.g. ["team", "member", "3"]; empty for "/". */
    final String[] seg;
    /** Query-string fields, overlaid by form or multipart text fields. */
    final Map<String, String> f = new HashMap<>();
    /** Multipart file parts by field name: {file name, content type, bytes}. */
    final Map<String, Object[]> files = new HashMap<>();
    /** The numeric path segments, in order. */
    final List<String> ids = new ArrayList<>();
    final String host;
    final String auth;
    Object json;

    Req(HttpExchange x) throws IOException {
        method = x.getRequestMethod().toUpperCase();
        String p = x.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        List<String> s = new ArrayList<>();
        for (String part : p.split("/+")) if (!part.isEmpty() && !part.equals(".")) s.add(dec(part));
        seg = s.toArray(new String[0]);
        host = x.getRequestHeaders().getFirst("Host");
        auth = x.getRequestHeaders().getFirst("Authorization");
        form(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.toLowerCase().contains("multipart/")) multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+).*", "$1"));
        else if (type.toLowerCase().contains("json") || text.startsWith("{")) json = text.isEmpty() ? null : Json.parse(text);
        else form(text);
    }

    String get(String k) {
        String v = f.get(k);
        return v == null ? "" : v.trim();
    }

    private void form(String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) f.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
            else if (!kv.isEmpty()) f.put(dec(kv), "");
        }
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Works on the body as ISO-8859-1 text so that file bytes come back unchanged. */
    private void multipart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (head.toLowerCase().contains("filename=")) {
                String fileName = head.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1");
                String ct = head.matches("(?is).*content-type:\\s*([^\\r\\n]+).*")
                        ? head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "application/octet-stream";
                files.put(name, new Object[]{fileName, ct, bytes});
            } else {
                f.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
