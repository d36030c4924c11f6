// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as a handler sees it: query and form fields, multipart parts, the raw body and the
 * headers. Field lookups search form fields, then multipart text parts, then the query.
 */
public class Req {

    /** A multipart part: its field name, file name (null for a text part), type and bytes. */
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public final String method;
    public final String path;
    /** "guest/login", "user/getUsers", ... for api calls; the raw path otherwise. */
    public final String route;
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final Map<String, Part> parts;
    public final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    Req(HttpExchange ex, String route) throws IOException {
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getPath();
        this.route = route;
        this.query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
        this.body = readAll(ex.getRequestBody());
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        String type = header("content-type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            form = parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            parts = Collections.emptyMap();
        } else if (type != null && type.toLowerCase().startsWith("multipart/")) {
            form = Collections.emptyMap();
            parts = parseMultipart(body, type);
        } else {
            form = Collections.emptyMap();
            parts = Collections.emptyMap();
        }
    }

    /** For tests and internal calls: a request made of form fields only. */
    public Req(String route, Map<String, String> form) {
        this.method = "POST";
        this.path = "/api/" + route;
        this.route = route;
        this.query = Collections.emptyMap();
        this.form = form;
        this.parts = Collections.emptyMap();
        this.body = new byte[0];
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    public boolean has(String name) {
        return str(name) != null;
    }

    /** The field's text, or null when it was not sent. */
    public String str(String name) {
        if (form.containsKey(name)) return form.get(name);
        Part p = parts.get(name);
        if (p != null && p.filename == null) return p.text();
        return query.get(name);
    }

    public String str(String name, String def) {
        String v = str(name);
        return v == null ? def : v;
    }

    /** The field as an int; 0 when missing or not a number. */
    public int integer(String name) {
        return integer(name, 0);
    }

    public int integer(String name, int def) {
        String v = str(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long lng(String name) {
        String v = str(name);
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Part part(String name) {
        return parts.get(name);
    }

    /** Bytes of an uploaded file part, or null. */
    public byte[] file(String name) {
        Part p = parts.get(name);
        return p == null ? null : p.data;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONArray bodyArray() throws JSONException {
        return new JSONArray(bodyText());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = null, filename = null, type = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) parts.put(name, new Part(name, filename, type, data));
            pos = next;
        }
        return parts;
    }

    private static String attr(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
