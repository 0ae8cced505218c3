// Part of the replacement for the app's own servers (see ReplacementServer): one HTTP exchange as the
// backend sees it, with its reply.
package server;

import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {

    /** Ends a call with an HTTP error status and an empty JSON body. */
    static final class Fail extends Exception {
        final int status;

        Fail(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /** A reply: its status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status) {
            return new Reply(status, "application/json; charset=utf-8", new byte[0]);
        }
    }

    final String method;
    /** Host name without the port, lower case. */
    final String host;
    /** The decoded path. */
    final String path;
    /** The path and query exactly as the request line carried them. */
    final String rawTarget;
    final String[] segments;
    final Map<String, String> query = new LinkedHashMap<>();
    final Headers headers;
    final byte[] body;
    /** The user whose token signed the request, or null for an unsigned request. */
    Backend.User user;

    Call(String method, String host, String path, String rawPath, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.rawTarget = rawQuery == null ? rawPath : rawPath + "?" + rawQuery;
        this.segments = path.replaceAll("^/+|/+$", "").split("/+");
        this.headers = headers;
        this.body = body;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    String header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** True when the path is exactly these segments; "*" matches any one segment. HEAD is served as GET. */
    boolean is(String httpMethod, String... parts) {
        if (!(method.equals("HEAD") ? "GET" : method).equals(httpMethod) || parts.length != segments.length)
            return false;
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("*") && !parts[i].equals(segments[i]))
                return false;
        }
        return true;
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    Map<String, Object> jsonObject() throws Fail {
        try {
            return Json.parseObject(text());
        } catch (IllegalArgumentException e) {
            throw new Fail(400, e.getMessage());
        }
    }

    Backend.User requireUser() throws Fail {
        if (user == null)
            throw new Fail(401, "not signed");
        return user;
    }
}
