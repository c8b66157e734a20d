// Stand-in for the app's backend server (see StubServer): one API call as the server reads it.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One API call as the server sees it: the action name and every parameter the client sent, taken
 * from the query string, a form body and a JSON object body (merged, names case-insensitive), so
 * the client may send them in any of those forms. Also holds the JSON helpers the handlers share.
 */
final class Req {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Thrown by a handler: answered with the HTTP code and {"Success":false,"Message":...}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Integer errorCode;

        ApiError(int code, String message) {
            this(code, null, message);
        }

        ApiError(int code, Integer errorCode, String message) {
            super(message);
            this.code = code;
            this.errorCode = errorCode;
        }
    }

    final String action;
    final String method;
    final RecordedRequest raw;
    final Map<String, JsonElement> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Backend.Session session;
    final Map<String, String> replyHeaders = new TreeMap<>();

    Req(String action, RecordedRequest raw) {
        this.action = action;
        this.method = raw.getMethod();
        this.raw = raw;
        HttpUrl url = raw.getRequestUrl();
        if (url != null) {
            for (String name : url.queryParameterNames()) {
                String v = url.queryParameter(name);
                params.put(name, v == null ? JsonNull.INSTANCE : new JsonPrimitive(v));
            }
        }
        String body = raw.getBody().readUtf8().trim();
        String type = String.valueOf(raw.getHeader("Content-Type"));
        if (body.startsWith("{") || body.startsWith("[")) {
            JsonElement root = parse(body);
            if (root.isJsonObject()) {
                mergeObject(root.getAsJsonObject());
            } else if (root.isJsonArray()) {
                params.put("items", root);
            }
        } else if (!body.isEmpty() && (type.contains("form") || body.contains("="))) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.put(k, new JsonPrimitive(v));
            }
        }
    }

    /** A body object's own keys, plus those of a nested message object (a TicketMessage). */
    private void mergeObject(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        JsonElement inner = params.get("message");
        if (inner != null && inner.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : inner.getAsJsonObject().entrySet()) params.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    String header(String name) {
        return raw.getHeader(name);
    }

    JsonElement el(String... keys) {
        for (String k : keys) {
            JsonElement v = params.get(k);
            if (v != null && !v.isJsonNull()) {
                return v;
            }
        }
        return null;
    }

    String str(String... keys) {
        JsonElement v = el(keys);
        if (v == null) return null;
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    Long lng(String... keys) {
        String s = str(keys);
        if (s == null || s.isBlank()) return null;
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Integer integer(String... keys) {
        Long l = lng(keys);
        return l == null ? null : l.intValue();
    }

    Double dbl(String... keys) {
        String s = str(keys);
        if (s == null || s.isBlank()) return null;
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean bool(String... keys) {
        String s = str(keys);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    /** An object parameter; a query value holding JSON text is parsed. */
    JsonObject object(String... keys) {
        JsonElement v = structured(el(keys));
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }

    /** An array parameter; a query value holding JSON text or a comma list is parsed. */
    JsonArray arr(String... keys) {
        JsonElement v = structured(el(keys));
        if (v == null) return null;
        if (v.isJsonArray()) return v.getAsJsonArray();
        JsonArray a = new JsonArray();
        if (v.isJsonPrimitive()) {
            for (String part : v.getAsString().split(",")) {
                if (!part.isBlank()) a.add(part.trim());
            }
        } else {
            a.add(v);
        }
        return a;
    }

    private static JsonElement structured(JsonElement v) {
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            String s = v.getAsString().trim();
            if (s.startsWith("{") || s.startsWith("[")) return parse(s);
        }
        return v;
    }

    static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- JSON helpers shared by the handlers ----

    /** {"k1":v1,"k2":v2,...}; values go through Gson, nulls are kept as JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonObject ok(String message) {
        return obj("Success", true, "Message", message);
    }

    /** A number field of a JSON object under any of the names, or null. */
    static Double num(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k) && e.getValue().isJsonPrimitive()) {
                    try {
                        return Double.parseDouble(e.getValue().getAsString());
                    } catch (NumberFormatException ignored) {
                        // try the next name
                    }
                }
            }
        }
        return null;
    }

    /** A text field of a JSON object under any of the names, or null. */
    static String text(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k) && e.getValue().isJsonPrimitive()) {
                    return e.getValue().getAsString();
                }
            }
        }
        return null;
    }
}
