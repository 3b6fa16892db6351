// Stand-in for the Dropbox API service (not reachable here): the transport of the real Dropbox SDK
// (com.dropbox.core.http.HttpRequestor), answered in process from a local folder that stands for
// the account's root. It serves the routes the app calls: files/search (by file name),
// files/download (content with the file's metadata), files/list_revisions, files/get_thumbnail
// (JPEG at the requested size), sharing/create_shared_link and auth/token/revoke.
// The system property "localcloud.dropbox" names the folder; unset, fromSetting() gives the SDK's
// own transport to the real service.
package localcloud;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DropboxFolderRequestor extends HttpRequestor {
    private static final JsonFactory JSON = new JsonFactory();
    // Each entry is an account folder followed by a token revoked there: each folder is its own account.
    private static final Set<String> revokedTokens = Collections.synchronizedSet(new HashSet<String>());

    private final File root;

    public DropboxFolderRequestor(File root) {
        this.root = root;
    }

    /** The local transport when "localcloud.dropbox" names a folder, else the SDK's own. */
    public static HttpRequestor fromSetting() {
        String folder = System.getProperty("localcloud.dropbox");
        return folder == null ? StandardHttpRequestor.INSTANCE : new DropboxFolderRequestor(new File(folder));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
                body.reset();
            }

            @Override
            public Response finish() throws IOException {
                return answer(url, headers, body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String route = URI.create(url).getPath();
        String token = null;
        String headerArg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization")) {
                token = header.getValue().replaceFirst("^Bearer ", "");
            } else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                headerArg = header.getValue();
            }
        }
        // Any bearer token is accepted here unless it was revoked for this same folder, whereas
        // the service checks each token against the account. Revocations are kept only in memory,
        // so they last only as long as the running process.
        if (token == null || revokedTokens.contains(root + token)) {
            return json(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        Map<String, Object> arg = parse(headerArg != null ? headerArg : new String(body, StandardCharsets.UTF_8));
        switch (route) {
            case "/2/files/search":
                return search(arg);
            case "/2/files/download":
                return download(arg);
            case "/2/files/list_revisions":
                return listRevisions(arg);
            case "/2/files/get_thumbnail":
                return thumbnail(arg);
            case "/2/sharing/create_shared_link":
                return sharedLink(arg);
            case "/2/auth/token/revoke":
                revokedTokens.add(root + token);
                return json(200, "null");
            default:
                return new Response(400, new ByteArrayInputStream(("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8)),
                        new HashMap<String, List<String>>());
        }
    }

    private File file(Map<String, Object> arg) {
        return new File(root, (String) arg.get("path"));
    }

    private String dropboxPath(File file) {
        return "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private Response notFound() throws IOException {
        return json(409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
    }

    private Response search(Map<String, Object> arg) throws IOException {
        File folder = file(arg);
        if (!folder.isDirectory()) {
            return notFound();
        }
        // Only names are matched, with each space-separated word found as a substring anywhere in
        // the lower-cased name. The request's mode argument is never read, so file content is
        // never searched, unlike the service's filename_and_content mode.
        String[] words = ((String) arg.get("query")).toLowerCase(Locale.ROOT).split(" +");
        List<File> found = new ArrayList<>();
        collect(folder, words, found);
        int start = arg.get("start") == null ? 0 : ((Number) arg.get("start")).intValue();
        int max = arg.get("max_results") == null ? 100 : ((Number) arg.get("max_results")).intValue();
        int end = Math.min(found.size(), start + max);
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        g.writeStartObject();
        g.writeArrayFieldStart("matches");
        for (File match : found.subList(Math.min(start, end), end)) {
            g.writeStartObject();
            g.writeObjectFieldStart("match_type");
            g.writeStringField(".tag", "filename");
            g.writeEndObject();
            g.writeFieldName("metadata");
            metadata(g, match);
            g.writeEndObject();
        }
        g.writeEndArray();
        g.writeBooleanField("more", end < found.size());
        g.writeNumberField("start", end);
        g.writeEndObject();
        g.close();
        return json(200, out.toString());
    }

    /** Files and folders below folder whose names hold every word of the query. */
    private static void collect(File folder, String[] words, List<File> found) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= name.contains(word);
            }
            if (all) {
                found.add(child);
            }
            if (child.isDirectory()) {
                collect(child, words, found);
            }
        }
    }

    private Response download(Map<String, Object> arg) throws IOException {
        File file = file(arg);
        if (!file.isFile()) {
            return notFound();
        }
        return content(file, new FileInputStream(file));
    }

    private Response thumbnail(Map<String, Object> arg) throws IOException {
        File file = file(arg);
        if (!file.isFile()) {
            return notFound();
        }
        Object size = arg.get("size");
        // Only the size is read from the request. The format argument is ignored and the answer is
        // always JPEG, whereas the service can also return PNG.
        Matcher m = Pattern.compile("w(\\d+)h(\\d+)").matcher(size == null ? "w64h64" : tag(size));
        m.matches();
        byte[] jpeg = Thumbnails.jpeg(file, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        if (jpeg == null) {
            return json(409, "{\"error_summary\": \"unsupported_image/\", \"error\": {\".tag\": \"unsupported_image\"}}");
        }
        return content(file, new ByteArrayInputStream(jpeg));
    }

    private Response content(File file, InputStream body) throws IOException {
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        metadata(g, file);
        g.close();
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("dropbox-api-result", Collections.singletonList(out.toString()));
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        return new Response(200, body, headers);
    }

    private Response listRevisions(Map<String, Object> arg) throws IOException {
        File file = file(arg);
        if (!file.isFile()) {
            return notFound();
        }
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        g.writeStartObject();
        g.writeBooleanField("is_deleted", false);
        g.writeArrayFieldStart("entries");
        // The file's current state is listed as the only entry, because the folder keeps no older
        // revisions, unlike the service, which returns earlier versions too.
        metadata(g, file);
        g.writeEndArray();
        g.writeEndObject();
        g.close();
        return json(200, out.toString());
    }

    private Response sharedLink(Map<String, Object> arg) throws IOException {
        File file = file(arg);
        if (!file.exists()) {
            return notFound();
        }
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        g.writeStartObject();
        g.writeStringField(".tag", "path");
        // The url is the file's file: URI rather than a web link to the service, and the
        // visibility is always reported as public.
        g.writeStringField("url", file.toURI().toString());
        g.writeObjectFieldStart("visibility");
        g.writeStringField(".tag", "public");
        g.writeEndObject();
        g.writeStringField("path", dropboxPath(file).toLowerCase(Locale.ROOT));
        g.writeEndObject();
        g.close();
        return json(200, out.toString());
    }

    /** A file's or folder's metadata as the service writes it. */
    private void metadata(JsonGenerator g, File file) throws IOException {
        String path = dropboxPath(file);
        g.writeStartObject();
        g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        g.writeStringField("name", file.getName());
        // The id is derived from the lower-cased path, so it changes when an item is moved or
        // renamed, unlike the service's ids, which stay with the item.
        g.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = date.format(new Date(file.lastModified()));
            // client_modified is the file's own modification time, the same value as
            // server_modified, not a time supplied by an uploading client.
            g.writeStringField("client_modified", modified);
            g.writeStringField("server_modified", modified);
            // rev is the modification time in milliseconds as 15 hex digits, so 1000 ms gives
            // 0000000000003e8. It changes only when the timestamp changes, not on every upload as
            // it does on the service.
            g.writeStringField("rev", String.format(Locale.ROOT, "%015x", file.lastModified()));
            g.writeNumberField("size", file.length());
            g.writeStringField("content_hash", contentHash(file));
        }
        g.writeEndObject();
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 digests of the file's 4 MiB blocks. */
    static String contentHash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[4 * 1024 * 1024];
            while (true) {
                int filled = 0;
                int read;
                while (filled < block.length && (read = in.read(block, filled, block.length - filled)) > 0) {
                    filled += read;
                }
                if (filled == 0) {
                    break;
                }
                MessageDigest blockDigest = MessageDigest.getInstance("SHA-256");
                blockDigest.update(block, 0, filled);
                overall.update(blockDigest.digest());
                if (filled < block.length) {
                    break;
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : overall.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Response json(int status, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }

    /** A union value given as a plain string or as an object with a ".tag". */
    @SuppressWarnings("unchecked")
    private static String tag(Object value) {
        return value instanceof Map ? (String) ((Map<String, Object>) value).get(".tag") : (String) value;
    }

    /** The top-level fields of a JSON object (nested objects as maps); null JSON gives no fields. */
    private static Map<String, Object> parse(String text) throws IOException {
        JsonParser p = JSON.createParser(text);
        Map<String, Object> fields = new HashMap<>();
        if (p.nextToken() == JsonToken.START_OBJECT) {
            readObject(p, fields);
        }
        return fields;
    }

    private static void readObject(JsonParser p, Map<String, Object> fields) throws IOException {
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String name = p.getCurrentName();
            JsonToken value = p.nextToken();
            if (value == JsonToken.START_OBJECT) {
                Map<String, Object> nested = new HashMap<>();
                readObject(p, nested);
                fields.put(name, nested);
            } else if (value == JsonToken.START_ARRAY) {
                p.skipChildren();
            } else if (value == JsonToken.VALUE_NUMBER_INT) {
                fields.put(name, p.getLongValue());
            } else if (value != JsonToken.VALUE_NULL) {
                fields.put(name, p.getText());
            }
        }
    }
}
