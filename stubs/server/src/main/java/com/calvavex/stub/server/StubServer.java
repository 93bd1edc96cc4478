// A stand-in for the imaging server, written for this project. It answers the web service calls of
// the app from a small JSON data file of its own (stub-data.json): users, domains, settings,
// lookup types, the body map and patients with their studies. Uploads and log entries are kept in
// memory for tests to read back. OkHttp's MockWebServer serves the HTTP: unlike the JDK's
// HttpServer it takes the request lines the app sends, with a "|" in a media post's body part.
package com.calvavex.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Plain HTTP server. The session token is the sid query parameter;
 * calls that need one answer 401 to a missing or unknown token. Start it with
 * new StubServer().start(0) in tests, or run main.
 */
public class StubServer
{
    // No HTML escaping, so a launch URL's "=" and "&" come back as they are.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject mData;
    private final Map<String, JsonObject> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mMetadata = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, MediaItem>> mMedia = new ConcurrentHashMap<>();
    private final List<Map<String, String>> mLogEntries = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger mNextJobId = new AtomicInteger(1);
    private final AtomicInteger mMediaFailuresLeft = new AtomicInteger();
    private volatile int mMediaFailureStatus = 500;
    private volatile boolean mRefuseMetadata;
    private MockWebServer mServer;

    /**
     * One media post: the file name and body part (otherParams) from its URL, and the file's bytes.
     */
    public record MediaItem(String fileName, byte[] data, String bodyPart)
    {
    }

    /**
     * Uses the stub-data.json bundled with this module.
     */
    public StubServer() throws IOException
    {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json"))
        {
            mData = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public StubServer(Path dataFile) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8))
        {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = args.length > 1 ? new StubServer(Paths.get(args[1])) : new StubServer();
        server.start(port);
        System.out.println("Stub server listening on port " + server.getPort());
    }

    /**
     * Listens on 127.0.0.1 and the given port; 0 picks any free port.
     */
    public StubServer start(int port) throws IOException
    {
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                return handle(request);
            }
        });
        mServer.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public int getPort()
    {
        return mServer.getPort();
    }

    public void stop() throws IOException
    {
        mServer.shutdown();
    }

    /**
     * When set, metadata posts answer 500 and store nothing.
     */
    public void setRefuseMetadata(boolean refuse)
    {
        mRefuseMetadata = refuse;
    }

    /**
     * The next count media posts answer the given status and store nothing.
     */
    public void failNextMediaPosts(int count, int status)
    {
        mMediaFailureStatus = status;
        mMediaFailuresLeft.set(count);
    }

    public void failNextMediaPosts(int count)
    {
        failNextMediaPosts(count, 500);
    }

    /**
     * Ids of the uploads (metadata posts) not deleted, in numeric order.
     */
    public Set<String> getJobIds()
    {
        Set<String> ids = new TreeSet<>((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        ids.addAll(mMetadata.keySet());
        return ids;
    }

    /**
     * The metadata form fields posted for a job, or null for an unknown id.
     */
    public Map<String, String> getMetadata(String jobId)
    {
        return mMetadata.get(jobId);
    }

    /**
     * The media posted for a job, keyed by its number n in the URL's "n-total", or null for an
     * unknown id.
     */
    public Map<Integer, MediaItem> getMediaItems(String jobId)
    {
        return mMedia.get(jobId);
    }

    /**
     * The form fields of each log entry written, oldest first.
     */
    public List<Map<String, String>> getLogEntries()
    {
        synchronized (mLogEntries)
        {
            return new ArrayList<>(mLogEntries);
        }
    }

    /**
     * The launch args that stand for a URL: its Base64-URL text, which the decrypt call reverses.
     */
    public static String encodeLaunchArgs(String url)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A request and the response being made for it.
     */
    private record Exchange(RecordedRequest request, MockResponse response)
    {
    }

    private MockResponse handle(RecordedRequest request)
    {
        Exchange exchange = new Exchange(request, new MockResponse());
        try
        {
            HttpUrl url = request.getRequestUrl();
            route(exchange, "/" + String.join("/", url.pathSegments()), parseQuery(url.encodedQuery()), request.getBody().readByteArray());
        }
        catch (RuntimeException e)
        {
            send(exchange, 400, "Bad request: " + e.getMessage());
        }
        return exchange.response();
    }

    private void route(Exchange exchange, String path, Map<String, String> query, byte[] body)
    {
        String sid = query.get("sid");
        if (path.equals("/api/v1/server/version"))
        {
            if (expect(exchange, "GET"))
            {
                sendJson(exchange, 200, mData.get("ServerVersion"));
            }
        }
        else if (path.equals("/api/v3/user/management/ldap/all"))
        {
            // Asked before sign-in, so no token is needed.
            if (expect(exchange, "GET"))
            {
                sendJson(exchange, 200, mData.get("Domains"));
            }
        }
        else if (path.equals("/api/v2/user/authenticate") || path.equals("/api/v3/user/authenticate"))
        {
            if (expect(exchange, "POST"))
            {
                authenticate(exchange, body, path.startsWith("/api/v3/"));
            }
        }
        else if (path.equals("/api/v1/config/ehr/epic/args/decrypt"))
        {
            if (expect(exchange, "GET"))
            {
                String args = query.get("args");
                if (args == null || args.isEmpty())
                {
                    send(exchange, 400, "Missing args.");
                    return;
                }
                sendJson(exchange, 200, GSON.toJsonTree(new String(Base64.getUrlDecoder().decode(args), StandardCharsets.UTF_8)));
            }
        }
        else if (sid == null || !mSessions.containsKey(sid))
        {
            send(exchange, 401, "Unknown or missing session token.");
        }
        else if (path.startsWith("/api/v3/user/management/user/find/"))
        {
            if (expect(exchange, "GET"))
            {
                JsonObject user = findUser("UserName", path.substring("/api/v3/user/management/user/find/".length()));
                if (user == null)
                {
                    send(exchange, 404, "No such user.");
                    return;
                }
                JsonObject found = new JsonObject();
                found.add("ID", user.get("ID"));
                found.add("UserName", user.get("UserName"));
                found.add("Domain", user.get("Domain"));
                sendJson(exchange, 200, found);
            }
        }
        else if (path.startsWith("/api/v3/user/management/user/dept/"))
        {
            if (expect(exchange, "GET"))
            {
                JsonObject user = findUser("ID", path.substring("/api/v3/user/management/user/dept/".length()));
                if (user == null)
                {
                    send(exchange, 404, "No such user.");
                    return;
                }
                sendJson(exchange, 200, user.get("Departments"));
            }
        }
        else if (path.equals("/api/v2/user/renewsession"))
        {
            // The session goes on with the same token.
            if (expect(exchange, "GET"))
            {
                sendJson(exchange, 200, GSON.toJsonTree(sid));
            }
        }
        else if (path.equals("/api/v1/config/all"))
        {
            if (expect(exchange, "GET"))
            {
                sendJson(exchange, 200, mData.get("Settings"));
            }
        }
        else if (path.equals("/api/v1/config/lookuptypelist"))
        {
            if (expect(exchange, "GET"))
            {
                sendJson(exchange, 200, mData.get("LookupTypes"));
            }
        }
        else if (path.equals("/api/v1/config/bodymap"))
        {
            if (expect(exchange, "GET"))
            {
                sendJson(exchange, 200, mData.get("BodyMap"));
            }
        }
        else if (path.startsWith("/api/v2/query/"))
        {
            if (expect(exchange, "GET"))
            {
                query(exchange, path.substring("/api/v2/query/".length()));
            }
        }
        else if (path.equals("/api/v2/data/metadata"))
        {
            if (expect(exchange, "POST"))
            {
                postMetadata(exchange, body);
            }
        }
        else if (path.startsWith("/api/v2/data/media/"))
        {
            if (expect(exchange, "POST"))
            {
                postMedia(exchange, body, path.substring("/api/v2/data/media/".length()).split("/"), query.get("otherParams"));
            }
        }
        else if (path.startsWith("/api/v1/job/delete/"))
        {
            if (expect(exchange, "DELETE"))
            {
                String jobId = path.substring("/api/v1/job/delete/".length());
                boolean known = mMetadata.remove(jobId) != null;
                mMedia.remove(jobId);
                send(exchange, known ? 200 : 404, known ? "" : "No such job.");
            }
        }
        else if (path.equals("/api/v1/log/write"))
        {
            if (expect(exchange, "POST"))
            {
                mLogEntries.add(textFields(parseMultipart(exchange, body)));
                send(exchange, 200, "");
            }
        }
        else
        {
            send(exchange, 404, "Not found.");
        }
    }

    /**
     * Form fields username and password; v3 also checks domain against the user's domain.
     */
    private void authenticate(Exchange exchange, byte[] body, boolean checkDomain)
    {
        String contentType = exchange.request().getHeader("Content-Type");
        if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded"))
        {
            send(exchange, 415, "Expected a form post.");
            return;
        }
        Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
        JsonObject user = findUser("UserName", form.getOrDefault("username", ""));
        boolean valid = user != null
                && user.get("Password").getAsString().equals(form.get("password"))
                && (!checkDomain || user.get("Domain").getAsString().equalsIgnoreCase(form.getOrDefault("domain", "")));
        if (!valid)
        {
            send(exchange, 401, "Invalid user name, password or domain.");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, user);
        sendJson(exchange, 200, GSON.toJsonTree(token));
    }

    /**
     * rest is "<source>/<criteria>", criteria like "name=X, mrn=Y, accession=Z" with any of the
     * three left out. Name matches case-insensitively anywhere in the DICOM name (so a last name
     * prefix matches); mrn and accession match exactly, and accession keeps only that study.
     */
    private void query(Exchange exchange, String rest)
    {
        int slash = rest.indexOf('/');
        String source = slash < 0 ? rest : rest.substring(0, slash);
        String criteria = slash < 0 ? "" : rest.substring(slash + 1);

        boolean knownSource = false;
        for (JsonElement type : mData.getAsJsonArray("LookupTypes"))
        {
            for (String part : type.getAsString().split(":"))
            {
                knownSource |= part.equalsIgnoreCase(source);
            }
        }
        if (!knownSource)
        {
            send(exchange, 404, "Unknown lookup source " + source + ".");
            return;
        }

        String name = null;
        String mrn = null;
        String accession = null;
        for (String criterion : criteria.split(","))
        {
            if (criterion.isBlank())
            {
                continue;
            }
            String[] pair = criterion.trim().split("=", 2);
            String value = pair.length > 1 ? pair[1].trim() : "";
            switch (pair[0].trim().toLowerCase())
            {
                case "name":
                    name = value.replace("*", "").toLowerCase();
                    break;
                case "mrn":
                    mrn = value;
                    break;
                case "accession":
                    accession = value;
                    break;
                default:
                    send(exchange, 400, "Unknown criterion " + pair[0] + ".");
                    return;
            }
        }

        JsonArray results = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("Patients"))
        {
            JsonObject patient = element.getAsJsonObject();
            JsonObject info = patient.getAsJsonObject("m_PatientInfo");
            String patientName = info.get("Name").getAsString().toLowerCase();
            if (name != null && !patientName.contains(name) && !patientName.replace('^', ' ').contains(name))
            {
                continue;
            }
            if (mrn != null && !info.get("MRN").getAsString().equals(mrn))
            {
                continue;
            }
            JsonArray studies = new JsonArray();
            for (JsonElement study : patient.getAsJsonArray("m_StudyList"))
            {
                if (accession == null || study.getAsJsonObject().get("Acc").getAsString().equals(accession))
                {
                    studies.add(study);
                }
            }
            if (accession != null && studies.isEmpty())
            {
                continue;
            }
            JsonObject result = new JsonObject();
            result.add("m_PatientInfo", info);
            result.add("m_StudyList", studies);
            results.add(result);
        }
        sendJson(exchange, 200, results);
    }

    /**
     * Stores the form fields under a new job id and points the client at its media URL.
     */
    private void postMetadata(Exchange exchange, byte[] body)
    {
        if (mRefuseMetadata)
        {
            send(exchange, 500, "Metadata refused.");
            return;
        }
        Map<String, String> fields = textFields(parseMultipart(exchange, body));
        String jobId = String.valueOf(mNextJobId.getAndIncrement());
        mMedia.put(jobId, new ConcurrentSkipListMap<>());
        mMetadata.put(jobId, fields);
        String host = exchange.request().getHeader("Host");
        exchange.response().setHeader("Location", "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/api/v2/data/media/" + jobId);
        send(exchange, 201, "");
    }

    /**
     * segments are job id, file name and "n-total"; the part named "file" is stored as item n.
     */
    private void postMedia(Exchange exchange, byte[] body, String[] segments, String bodyPart)
    {
        if (segments.length != 3 || !segments[2].matches("\\d+-\\d+"))
        {
            send(exchange, 400, "Expected <job id>/<file name>/<n>-<total>.");
            return;
        }
        Map<Integer, MediaItem> items = mMedia.get(segments[0]);
        if (items == null)
        {
            send(exchange, 404, "No such job.");
            return;
        }
        if (mMediaFailuresLeft.getAndUpdate(left -> Math.max(0, left - 1)) > 0)
        {
            send(exchange, mMediaFailureStatus, "Media post failed on purpose.");
            return;
        }
        for (Part part : parseMultipart(exchange, body))
        {
            if (part.name().equals("file"))
            {
                items.put(Integer.valueOf(segments[2].split("-")[0]), new MediaItem(segments[1], part.data(), bodyPart));
                send(exchange, 200, "");
                return;
            }
        }
        send(exchange, 400, "No file part.");
    }

    private JsonObject findUser(String field, String value)
    {
        for (JsonElement user : mData.getAsJsonArray("Users"))
        {
            if (user.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value))
            {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean expect(Exchange exchange, String method)
    {
        if (exchange.request().getMethod().equals(method))
        {
            return true;
        }
        exchange.response().setHeader("Allow", method);
        send(exchange, 405, "Method not allowed.");
        return false;
    }

    private static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> values = new HashMap<>();
        if (raw == null)
        {
            return values;
        }
        for (String pair : raw.split("&"))
        {
            if (!pair.isEmpty())
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void sendJson(Exchange exchange, int status, JsonElement body)
    {
        exchange.response().setHeader("Content-Type", "application/json; charset=utf-8");
        write(exchange, status, GSON.toJson(body));
    }

    private static void send(Exchange exchange, int status, String text)
    {
        exchange.response().setHeader("Content-Type", "text/plain; charset=utf-8");
        write(exchange, status, text);
    }

    private static void write(Exchange exchange, int status, String text)
    {
        exchange.response().setResponseCode(status).setBody(text);
    }

    private record Part(String name, byte[] data)
    {
    }

    private static Map<String, String> textFields(List<Part> parts)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Part part : parts)
        {
            fields.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * multipart/form-data: parts between "--boundary" lines, each with headers, a blank line and
     * its content.
     */
    private static List<Part> parseMultipart(Exchange exchange, byte[] body)
    {
        String contentType = exchange.request().getHeader("Content-Type");
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatch.find() || !contentType.startsWith("multipart/"))
        {
            throw new IllegalArgumentException("expected a multipart body");
        }
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        List<Part> parts = new ArrayList<>();
        int position = indexOf(body, delimiter, 0);
        if (position < 0)
        {
            throw new IllegalArgumentException("no multipart boundary in body");
        }
        position += delimiter.length;
        // After each delimiter comes "--" (the end) or CRLF and the next part.
        while (position + 2 <= body.length && body[position] == '\r' && body[position + 1] == '\n')
        {
            int headersEnd = indexOf(body, blankLine, position);
            int partEnd = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + blankLine.length);
            if (partEnd < 0)
            {
                throw new IllegalArgumentException("truncated multipart body");
            }
            String headers = new String(body, position, headersEnd - position, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : "", Arrays.copyOfRange(body, headersEnd + blankLine.length, partEnd)));
            position = partEnd + nextDelimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
