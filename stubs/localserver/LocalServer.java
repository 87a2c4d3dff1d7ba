/*
 * Local replacement for the app's servers, used in tests and runs. Not part of the app: it runs as
 * its own JVM process and answers, on one HTTPS listener, the hosts the app calls
 * (app.service.example, login.service.example, api.service.example, api.example and
 * iid.googleapis.com), keeping accounts and user data in memory while it runs.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The whole server: routing by Host header and path, the in-memory account store, and the files of
 * the data folder (bibles/, resources.json, push.json, devotionals/).
 *
 * Usage: {@code java -cp <classes>:<gson jar> localserver.LocalServer <keystore.p12> <storePassword> <dataDir> [port]}
 */
public class LocalServer {

    /** Book names in Crossway order (1 = Genesis ... 66 = Revelation), for GetResourcesByScripture. */
    private static final List<String> BOOKS = Arrays.asList(("Genesis,Exodus,Leviticus,Numbers,Deuteronomy,Joshua,"
            + "Judges,Ruth,1 Samuel,2 Samuel,1 Kings,2 Kings,1 Chronicles,2 Chronicles,Ezra,Nehemiah,Esther,Job,Psalms,"
            + "Proverbs,Ecclesiastes,Song of Solomon,Isaiah,Jeremiah,Lamentations,Ezekiel,Daniel,Hosea,Joel,Amos,Obadiah,"
            + "Jonah,Micah,Nahum,Habakkuk,Zephaniah,Haggai,Zechariah,Malachi,Matthew,Mark,Luke,John,Acts,Romans,"
            + "1 Corinthians,2 Corinthians,Galatians,Ephesians,Philippians,Colossians,1 Thessalonians,2 Thessalonians,"
            + "1 Timothy,2 Timothy,Titus,Philemon,Hebrews,James,1 Peter,2 Peter,1 John,2 John,3 John,Jude,Revelation")
            .toLowerCase(Locale.US).split(","));

    /** Web service date format the app reads (AppUtil.dfWebServiceDateUTC). */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final String[] CORE_COLLECTIONS = {"notes", "highlights", "favorites"};

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final File mDataDir;
    private final List<JsonObject> mResources = new ArrayList<>();
    private final JsonObject mPush;

    /** Accounts by lower-case email. */
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mLegacyTokens = new HashMap<>();
    private final Map<String, Account> mCoreTokens = new HashMap<>();
    /** Receipts posted without an account (PostInAppPurchaseToArchiveByType). */
    private final List<JsonElement> mArchivedReceipts = new ArrayList<>();
    /** Version number added to a bible folder's version.properties by /test/bump-version. */
    private final Map<String, Integer> mVersionBumps = new HashMap<>();
    /** Push topics and the dates they were added, by registration token. */
    private final Map<String, Map<String, String>> mTopics = new HashMap<>();
    private int mNextAccountId = 1;
    private int mNextPassageId = 1;

    /**
     * One registered user with the passages kept for the legacy API and the data kept for the
     * core API.
     */
    private static class Account {
        private int mId;
        private String mEmail;
        private String mPassword;
        private String mFirstName;
        private String mLastName;
        private boolean mPaid;
        private final List<JsonElement> mReceipts = new ArrayList<>();
        /** favorite / note / highlight -> server id -> passage JSON (UserPassagesResult item). */
        private final Map<String, Map<Integer, JsonObject>> mPassages = new HashMap<>();
        /** notes / highlights / favorites -> verseKey -> core item JSON. */
        private final Map<String, Map<String, JsonObject>> mCoreData = new HashMap<>();
        private int mCoreVersion = 1;

        private Map<Integer, JsonObject> passages(String type) {
            return mPassages.computeIfAbsent(type, k -> new LinkedHashMap<>());
        }

        private Map<String, JsonObject> core(String collection) {
            return mCoreData.computeIfAbsent(collection, k -> new LinkedHashMap<>());
        }
    }

    public LocalServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        for (JsonElement resource : readJson("resources.json").getAsJsonArray("resources")) {
            mResources.add(resource.getAsJsonObject());
        }
        mPush = readJson("push.json").getAsJsonObject("push");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, args[1].toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        LocalServer localServer = new LocalServer(new File(args[2]));
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", localServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LocalServer listening on 127.0.0.1:" + port);
    }

    /**
     * Entry point of every request. Requests are served one at a time, so the in-memory state
     * needs no further locking.
     */
    private void handle(HttpExchange ex) {
        try {
            synchronized (this) {
                route(ex);
            }
        } catch (JsonParseException | IllegalStateException | NumberFormatException
                 | NullPointerException | ClassCastException e) {
            System.out.println("  bad request: " + e);
            safeSend(ex, 400, message("The request is invalid."));
        } catch (Exception e) {
            e.printStackTrace();
            safeSend(ex, 500, message("An error has occurred."));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.US);
        String path = ex.getRequestURI().getPath();
        String[] s = path.split("/", -1);
        String lower = path.toLowerCase(Locale.US);
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
        if (lower.startsWith("/test/") && s.length == 4 && ex.getRequestMethod().equals("POST")) {
            testEndpoint(ex, s[2], s[3]);
        } else if (host.equals("app.service.example")) {
            legacy(ex, s, lower);
        } else if (host.equals("login.service.example") && lower.equals("/api/generate-mobile-tokens")) {
            mobileTokens(ex);
        } else if (host.equals("api.service.example") && lower.startsWith("/api/")) {
            core(ex, s, lower);
        } else if (host.equals("api.example") && path.matches("/[A-Za-z]+5\\.xml")) {
            sendFile(ex, new File(mDataDir, "devotionals" + path), "application/rss+xml; charset=utf-8");
        } else if (host.equals("iid.googleapis.com")) {
            instanceIds(ex, lower);
        } else {
            notFound(ex);
        }
    }

    /**
     * iid.googleapis.com: POST /iid/v1:batchAdd and /iid/v1:batchRemove ({"to": "/topics/{topic}",
     * "registration_tokens": [...]}) subscribe tokens to a topic and unsubscribe them, as the push
     * client does; GET /iid/info/{token} answers the token's topics under "rel".
     */
    private void instanceIds(HttpExchange ex, String lower) throws IOException {
        // Any caller may change topics here, where the real instance ID API refuses batch calls
        // that carry no server key in the Authorization header.
        if (lower.equals("/iid/v1:batchadd") || lower.equals("/iid/v1:batchremove")) {
            JsonObject body = body(ex);
            String topic = body.get("to").getAsString().replaceFirst("^/topics/", "");
            for (JsonElement token : body.getAsJsonArray("registration_tokens")) {
                Map<String, String> topics = mTopics.computeIfAbsent(token.getAsString(), k -> new LinkedHashMap<>());
                if (lower.endsWith("add")) {
                    topics.put(topic, LocalDate.now().toString());
                } else {
                    topics.remove(topic);
                }
            }
            // Answers an empty object, where the real batch calls answer a results array with one
            // entry per token.
            send(ex, 200, new JsonObject());
        } else if (lower.startsWith("/iid/info/")) {
            JsonObject topics = new JsonObject();
            mTopics.getOrDefault(ex.getRequestURI().getPath().substring("/iid/info/".length()), new HashMap<>())
                    .forEach((topic, date) -> {
                        JsonObject added = new JsonObject();
                        added.addProperty("addDate", date);
                        topics.add(topic, added);
                    });
            JsonObject rel = new JsonObject();
            rel.add("topics", topics);
            JsonObject info = new JsonObject();
            info.add("rel", rel);
            send(ex, 200, info);
        } else {
            notFound(ex);
        }
    }

    /**
     * Test-only endpoints: POST /test/bump-version/{title} raises a bible version's number by one,
     * POST /test/paid/{email} makes an account a paid user.
     */
    private void testEndpoint(HttpExchange ex, String action, String arg) throws IOException {
        JsonObject result = new JsonObject();
        if (action.equals("bump-version") && bibleFolder(arg) != null) {
            mVersionBumps.merge(arg, 1, Integer::sum);
            result.addProperty("bible_title", arg);
            result.addProperty("version_number_android", versionNumber(bibleFolder(arg)));
        } else if (action.equals("paid") && mAccounts.containsKey(arg.toLowerCase(Locale.US))) {
            mAccounts.get(arg.toLowerCase(Locale.US)).mPaid = true;
            result.addProperty("userName", arg);
            result.addProperty("isPaidUser", true);
        } else {
            notFound(ex);
            return;
        }
        send(ex, 200, result);
    }

    // ---------------------------------------------------------------------------------------------
    // app.service.example: legacy account and data API, bible downloads, media images

    private void legacy(HttpExchange ex, String[] s, String lower) throws IOException {
        String method = ex.getRequestMethod();
        if (lower.equals("/token") && method.equals("POST")) {
            token(ex);
            return;
        }
        if (lower.startsWith("/bibles/") || lower.startsWith("/media/")) {
            files(ex, s);
            return;
        }
        if (s.length < 4 || !s[1].equalsIgnoreCase("api")) {
            notFound(ex);
            return;
        }
        String action = method + " " + (s[2] + "/" + s[3]).toLowerCase(Locale.US);
        String firstArg = s.length > 4 ? s[4] : null;
        String secondArg = s.length > 5 ? s[5] : null;
        switch (action) {
            case "POST account/register":
                register(ex, body(ex));
                return;
            case "PUT account/resetpassword":
                String email = str(body(ex), "Email");
                if (email != null && mAccounts.containsKey(email.toLowerCase(Locale.US))) {
                    send(ex, 200, null);
                } else {
                    send(ex, 400, message("No account was found for that email address."));
                }
                return;
            case "PUT account/changepassword":
            case "PUT account/changeemail":
            case "PUT account/updateinformation":
                Account account = legacyAccount(ex);
                if (account != null) {
                    changeAccount(ex, account, s[3].toLowerCase(Locale.US), body(ex));
                }
                return;
            case "GET values/getbibleversions":
                send(ex, 200, bibleVersions());
                return;
            case "GET values/getapppushcontent":
                sendOrNotFound(ex, firstArg != null ? mPush.get(firstArg) : null);
                return;
            case "GET values/getfeaturedresource":
                sendOrNotFound(ex, mResources.stream().filter(r -> r.has("featured") && r.get("featured").getAsBoolean())
                        .findFirst().map(this::resourceJson).orElse(null));
                return;
            case "GET values/getresourcebyid":
                sendOrNotFound(ex, resourceById(firstArg, true));
                return;
            case "GET values/getresourcesbykeyword":
                send(ex, 200, resourcesByKeyword(firstArg == null ? "" : firstArg));
                return;
            case "GET values/getresourcesbyscripture":
                send(ex, 200, resourcesByScripture(firstArg, secondArg, s.length > 6 ? s[6] : null));
                return;
            case "POST values/postinapppurchasetoarchivebytype":
                mArchivedReceipts.add(body(ex).get("receipt_data"));
                send(ex, 200, paidResult(false));
                return;
            default:
                break;
        }
        // The remaining calls act on the passages of the user named in the path.
        Account owner = firstArg == null ? null : owner(ex, firstArg);
        if (firstArg != null && owner == null) {
            return;
        }
        switch (action) {
            case "GET values/getuserinfobyusername":
                JsonObject result = new JsonObject();
                result.add("favorites", passageArray(owner, "favorite"));
                result.add("highlights", passageArray(owner, "highlight"));
                result.add("notes", passageArray(owner, "note"));
                result.addProperty("hasMSBAccess", owner.mPaid);
                send(ex, 200, result);
                return;
            case "POST values/insertobjectbyusernametype":
                insertPassage(ex, owner, secondArg, body(ex));
                return;
            case "PUT values/updateobjectbyusernametype":
                updatePassage(ex, owner, secondArg, body(ex));
                return;
            case "DELETE values/deleteobjectbyusernametypeid":
                Map<Integer, JsonObject> passages = isPassageType(secondArg) ? owner.passages(secondArg) : null;
                if (passages != null && s.length > 6 && passages.remove(Integer.parseInt(s[6])) != null) {
                    send(ex, 200, null);
                } else {
                    notFound(ex);
                }
                return;
            case "POST values/postinapppurchasereceiptbyusernametype":
                owner.mReceipts.add(body(ex).get("receipt_data"));
                send(ex, 200, paidResult(owner.mPaid));
                return;
            default:
                notFound(ex);
        }
    }

    /** POST /Token: form login, answering the LoginResult the app reads. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : readBody(ex).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Account account = checkPassword(form.get("username"), form.get("password"));
        if (!"password".equals(form.get("grant_type")) || account == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            error.addProperty("error_description", "The user name or password is incorrect.");
            send(ex, 400, error);
            return;
        }
        Instant now = Instant.now();
        JsonObject result = new JsonObject();
        result.addProperty("access_token", newToken(mLegacyTokens, account));
        result.addProperty("token_type", "bearer");
        result.addProperty("expires_in", 14 * 24 * 3600);
        result.addProperty("userName", account.mEmail);
        result.addProperty("first", account.mFirstName);
        result.addProperty("last", account.mLastName);
        result.addProperty(".issued", DATE_FORMAT.format(now));
        result.addProperty(".expires", DATE_FORMAT.format(now.plus(14, ChronoUnit.DAYS)));
        result.addProperty("isPaidUser", account.mPaid);
        send(ex, 200, result);
    }

    /** POST /api/Account/Register with a RegisterRequest(WithAddress) body. */
    private void register(HttpExchange ex, JsonObject body) throws IOException {
        String email = str(body, "Email");
        String password = str(body, "Password");
        List<String> errors = new ArrayList<>();
        if (email == null || !email.contains("@")) {
            errors.add("The Email field is not a valid e-mail address.");
        } else if (mAccounts.containsKey(email.toLowerCase(Locale.US))) {
            errors.add("Email '" + email + "' is already taken.");
        }
        if (password == null || password.length() < 6) {
            errors.add("The Password must be at least 6 characters long.");
        } else if (!password.equals(str(body, "ConfirmPassword"))) {
            errors.add("The password and confirmation password do not match.");
        }
        if (!errors.isEmpty()) {
            sendModelErrors(ex, errors);
            return;
        }
        Account account = new Account();
        account.mId = mNextAccountId++;
        account.mEmail = email;
        account.mPassword = password;
        account.mFirstName = str(body, "FirstName");
        account.mLastName = str(body, "LastName");
        if (body.has("iapPurchaseReceipt") && !body.get("iapPurchaseReceipt").isJsonNull()) {
            account.mReceipts.add(body.get("iapPurchaseReceipt"));
        }
        mAccounts.put(email.toLowerCase(Locale.US), account);
        send(ex, 200, null);
    }

    /** ChangePassword, ChangeEmail and UpdateInformation for the account of the bearer token. */
    private void changeAccount(HttpExchange ex, Account account, String action, JsonObject body) throws IOException {
        if (action.equals("changepassword")) {
            String newPassword = str(body, "NewPassword");
            if (!account.mPassword.equals(str(body, "OldPassword"))) {
                sendModelErrors(ex, List.of("Incorrect password."));
            } else if (newPassword == null || newPassword.length() < 6 || !newPassword.equals(str(body, "ConfirmPassword"))) {
                sendModelErrors(ex, List.of("The new password is too short or does not match its confirmation."));
            } else {
                account.mPassword = newPassword;
                send(ex, 200, null);
            }
        } else if (action.equals("changeemail")) {
            String newEmail = str(body, "NewEmail");
            if (!account.mEmail.equalsIgnoreCase(str(body, "CurrentEmail"))) {
                sendModelErrors(ex, List.of("The current email address is not the one of this account."));
            } else if (newEmail == null || !newEmail.contains("@") || !newEmail.equals(str(body, "ConfirmEmail"))) {
                sendModelErrors(ex, List.of("The new email address is not valid or does not match its confirmation."));
            } else if (mAccounts.containsKey(newEmail.toLowerCase(Locale.US))
                    && mAccounts.get(newEmail.toLowerCase(Locale.US)) != account) {
                sendModelErrors(ex, List.of("Email '" + newEmail + "' is already taken."));
            } else {
                mAccounts.remove(account.mEmail.toLowerCase(Locale.US));
                account.mEmail = newEmail;
                mAccounts.put(newEmail.toLowerCase(Locale.US), account);
                send(ex, 200, null);
            }
        } else {
            account.mFirstName = str(body, "FirstName");
            account.mLastName = str(body, "LastName");
            send(ex, 200, null);
        }
    }

    /** InsertObjectByUsernameType: stores the item and answers its new id as plain text. */
    private void insertPassage(HttpExchange ex, Account owner, String type, JsonObject body) throws IOException {
        if (!isPassageType(type)) {
            notFound(ex);
            return;
        }
        JsonObject item = body.deepCopy();
        int id = mNextPassageId++;
        String now = DATE_FORMAT.format(Instant.now());
        item.addProperty("id", id);
        item.addProperty("created", now);
        if (!type.equals("favorite")) {
            item.addProperty("modified", now);
        }
        if (type.equals("note")) {
            item.addProperty("content_format", "text");
            if (!item.has("refs") || !item.get("refs").isJsonArray()) {
                item.add("refs", new JsonArray());
            }
        }
        owner.passages(type).put(id, item);
        sendText(ex, 200, "text/plain; charset=utf-8", String.valueOf(id));
    }

    /** UpdateObjectByUsernameType: replaces the fields of the item whose "id" the body names. */
    private void updatePassage(HttpExchange ex, Account owner, String type, JsonObject body) throws IOException {
        JsonObject item = isPassageType(type) && body.has("id") ? owner.passages(type).get(body.get("id").getAsInt()) : null;
        if (item == null) {
            notFound(ex);
            return;
        }
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            item.add(entry.getKey(), entry.getValue());
        }
        item.addProperty("modified", DATE_FORMAT.format(Instant.now()));
        send(ex, 200, null);
    }

    private static boolean isPassageType(String type) {
        return "favorite".equals(type) || "note".equals(type) || "highlight".equals(type);
    }

    private static JsonArray passageArray(Account owner, String type) {
        JsonArray array = new JsonArray();
        owner.passages(type).values().forEach(array::add);
        return array;
    }

    private static JsonObject paidResult(boolean paid) {
        JsonObject result = new JsonObject();
        result.addProperty("IsPaidUser", String.valueOf(paid));
        return result;
    }

    /** GET /bibles/{title}.zip, /bibles/{title}/cover.png and /media/{name}.png. */
    private void files(HttpExchange ex, String[] s) throws IOException {
        String name = s[s.length - 1];
        if (s[1].equals("bibles") && s.length == 3 && name.endsWith(".zip")
                && bibleFolder(name.substring(0, name.length() - 4)) != null) {
            sendBytes(ex, 200, "application/zip", zipBible(bibleFolder(name.substring(0, name.length() - 4))));
        } else if (s[1].equals("bibles") && s.length == 4 && name.equals("cover.png") && bibleFolder(s[2]) != null) {
            sendBytes(ex, 200, "image/png", solidPng(s[2]));
        } else if (s[1].equals("media") && s.length == 3 && name.endsWith(".png")) {
            sendBytes(ex, 200, "image/png", solidPng(name));
        } else {
            notFound(ex);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bible versions

    /** The folder bibles/{title} of the data folder, or null when there is no such version. */
    private File bibleFolder(String title) {
        File bibles = new File(mDataDir, "bibles");
        File folder = new File(bibles, title);
        return !title.isEmpty() && bibles.equals(folder.getParentFile()) && new File(folder, "version.properties").isFile()
                ? folder : null;
    }

    private Properties versionProperties(File folder) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(folder, "version.properties").toPath())) {
            properties.load(reader);
        }
        return properties;
    }

    private int versionNumber(File folder) throws IOException {
        return Integer.parseInt(versionProperties(folder).getProperty("version_number_android", "1").trim())
                + mVersionBumps.getOrDefault(folder.getName(), 0);
    }

    /** BibleVersionResponse: one group per "bible_version" abbreviation, one bible per folder. */
    private JsonObject bibleVersions() throws IOException {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        File[] folders = new File(mDataDir, "bibles").listFiles();
        Arrays.sort(folders);
        for (File folder : folders) {
            if (bibleFolder(folder.getName()) == null) {
                continue;
            }
            Properties properties = versionProperties(folder);
            String base = "https://app.service.example/bibles/" + folder.getName().replace(" ", "%20");
            JsonObject bible = new JsonObject();
            bible.addProperty("bible_title", folder.getName());
            bible.addProperty("language", properties.getProperty("language"));
            bible.addProperty("cover_image_url", base + "/cover.png");
            bible.addProperty("download_url_android", base + ".zip");
            bible.addProperty("version_number_android", versionNumber(folder));
            JsonObject group = groups.computeIfAbsent(properties.getProperty("bible_version"), abbreviation -> {
                JsonObject g = new JsonObject();
                g.addProperty("bible_version", abbreviation);
                g.addProperty("cover_image_url", base + "/cover.png");
                g.add("bibles", new JsonArray());
                return g;
            });
            group.getAsJsonArray("bibles").add(bible);
        }
        JsonArray array = new JsonArray();
        groups.values().forEach(array::add);
        JsonObject result = new JsonObject();
        result.add("bible_versions", array);
        return result;
    }

    /** The version folder as a zip whose entries start with "{title}/" (version.properties left out). */
    private static byte[] zipBible(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                String relative = folder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                if (!relative.equals("version.properties")) {
                    zip.putNextEntry(new ZipEntry(folder.getName() + "/" + relative));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A small PNG of one colour chosen from the name. */
    private static byte[] solidPng(String seed) throws IOException {
        BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(seed.hashCode() & 0x7f7f7f));
        graphics.fillRect(0, 0, 40, 60);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Resources

    /** A resource as the app reads it; "related" ids become "related_resources" when asked for. */
    private JsonObject resourceJson(JsonObject resource) {
        JsonObject copy = resource.deepCopy();
        copy.remove("related");
        return copy;
    }

    private JsonObject resourceById(String id, boolean withRelated) {
        for (JsonObject resource : mResources) {
            if (resource.get("id").getAsString().equals(id)) {
                JsonObject result = resourceJson(resource);
                if (withRelated && resource.has("related")) {
                    JsonArray related = new JsonArray();
                    for (JsonElement relatedId : resource.getAsJsonArray("related")) {
                        JsonObject relatedResource = resourceById(relatedId.getAsString(), false);
                        if (relatedResource != null) {
                            related.add(relatedResource);
                        }
                    }
                    result.add("related_resources", related);
                }
                return result;
            }
        }
        return null;
    }

    private JsonArray resourcesByKeyword(String keyword) {
        String lowerKeyword = keyword.toLowerCase(Locale.US);
        JsonArray result = new JsonArray();
        for (JsonObject resource : mResources) {
            if ((str(resource, "title") + " " + str(resource, "body_text")).toLowerCase(Locale.US).contains(lowerKeyword)) {
                result.add(resourceJson(resource));
            }
        }
        return result;
    }

    /**
     * Resources with a "scripture" ref (BBCCCVVV or BBCCCVVV-BBCCCVVV) inside the chapter, or
     * covering the verse. The app sends "Psalm" for Psalms.
     */
    private JsonArray resourcesByScripture(String book, String chapter, String verse) {
        String lowerBook = String.valueOf(book).toLowerCase(Locale.US);
        int bookNumber = BOOKS.indexOf(lowerBook.equals("psalm") ? "psalms" : lowerBook) + 1;
        JsonArray result = new JsonArray();
        if (bookNumber == 0 || chapter == null) {
            return result;
        }
        long chapterRef = bookNumber * 1000000L + Integer.parseInt(chapter) * 1000L;
        long low = chapterRef + (verse == null ? 0 : Integer.parseInt(verse));
        long high = chapterRef + (verse == null ? 999 : Integer.parseInt(verse));
        for (JsonObject resource : mResources) {
            for (JsonElement ref : resource.has("scripture") ? resource.getAsJsonArray("scripture") : new JsonArray()) {
                String[] range = ref.getAsString().split("-");
                if (Long.parseLong(range[0]) <= high && Long.parseLong(range[range.length - 1]) >= low) {
                    result.add(resourceJson(resource));
                    break;
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // login.service.example and api.service.example

    /** POST /api/generate-mobile-tokens: a MobileLoginResponse with fresh core and legacy tokens. */
    private void mobileTokens(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        Account account = checkPassword(str(body, "username"), str(body, "password"));
        if (account == null) {
            send(ex, 400, message("The user name or password is incorrect."));
            return;
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", newToken(mCoreTokens, account));
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        token.addProperty("id_token", UUID.randomUUID().toString());
        JsonObject data = new JsonObject();
        data.add("token", token);
        JsonObject authData = new JsonObject();
        authData.addProperty("GTYAccessToken", newToken(mLegacyTokens, account));
        authData.addProperty("LastAuthUser", account.mEmail);
        JsonObject result = new JsonObject();
        result.addProperty("first", account.mFirstName);
        result.addProperty("last", account.mLastName);
        result.addProperty("userName", account.mEmail);
        result.addProperty("hasMSBAccess", account.mPaid);
        result.addProperty("isPaidUser", account.mPaid);
        result.add("data", data);
        result.add("gtyAuthData", authData);
        send(ex, 200, result);
    }

    /** Core API: users/me, users/{id} and the versioned bible-app-data of the token's user. */
    private void core(HttpExchange ex, String[] s, String lower) throws IOException {
        Account account = bearer(ex, mCoreTokens);
        if (account == null) {
            JsonObject error = message("Missing or invalid credentials");
            error.addProperty("message", "Missing or invalid credentials");
            send(ex, 401, error);
            return;
        }
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (lower.equals("/api/users/me") && method.equals("GET")) {
            send(ex, 200, profile(account));
        } else if (s.length == 4 && s[2].equals("users") && method.equals("PUT")) {
            if (!s[3].equals(String.valueOf(account.mId))) {
                send(ex, 403, message("Forbidden"));
                return;
            }
            JsonObject body = body(ex);
            if (body.has("Name")) {
                account.mFirstName = str(body.getAsJsonObject("Name"), "First");
                account.mLastName = str(body.getAsJsonObject("Name"), "Last");
            }
            if (body.has("hasMSBNotes") || body.has("hasMSBAccess")) {
                account.mPaid = body.get(body.has("hasMSBNotes") ? "hasMSBNotes" : "hasMSBAccess").getAsBoolean();
            }
            send(ex, 200, profile(account));
        } else if (lower.equals("/api/bible-app-data/conditional") && method.equals("GET")) {
            send(ex, 200, bibleData(account, query.get("version")));
        } else if (lower.equals("/api/bible-app-data/sync") && method.equals("POST")) {
            JsonObject data = body(ex).getAsJsonObject("data");
            if (checkVersion(ex, account, data)) {
                for (String collection : CORE_COLLECTIONS) {
                    for (JsonElement item : data.has(collection) ? data.getAsJsonArray(collection) : new JsonArray()) {
                        account.core(collection).put(str(item.getAsJsonObject(), "verseKey"), item.getAsJsonObject());
                    }
                }
                sendMutation(ex, account, 200);
            }
        } else if (lower.equals("/api/bible-app-data/import-sql") && method.equals("POST")) {
            JsonObject body = body(ex);
            if (!account.mEmail.equalsIgnoreCase(str(body, "email"))) {
                send(ex, 403, message("The email is not the one of this account."));
                return;
            }
            // Items already on the server win over the imported local copies.
            for (String collection : CORE_COLLECTIONS) {
                for (JsonElement item : body.has(collection) ? body.getAsJsonArray(collection) : new JsonArray()) {
                    account.core(collection).putIfAbsent(str(item.getAsJsonObject(), "verseKey"), item.getAsJsonObject());
                }
            }
            sendMutation(ex, account, 200);
        } else if (lower.equals("/api/bible-app-data") && query.containsKey("verse-key")) {
            String collection = Arrays.stream(CORE_COLLECTIONS).filter(query::containsKey).findFirst().orElse(null);
            Map<String, JsonObject> items = collection == null ? null : account.core(collection);
            String verseKey = query.get("verse-key");
            if (items != null && method.equals("DELETE")) {
                if (items.remove(verseKey) == null) {
                    sendMutation(ex, account, 404);
                } else {
                    sendMutation(ex, account, 200);
                }
            } else if (items != null && (method.equals("PATCH") || method.equals("POST"))) {
                // PATCH reaches the server as POST with the same query (HttpURLConnection workaround).
                JsonObject data = body(ex).getAsJsonObject("data");
                if (!checkVersion(ex, account, data)) {
                    return;
                }
                if (!items.containsKey(verseKey) || !data.has(collection)) {
                    sendMutation(ex, account, 404);
                    return;
                }
                items.remove(verseKey);
                JsonObject item = data.getAsJsonArray(collection).get(0).getAsJsonObject();
                items.put(str(item, "verseKey"), item);
                sendMutation(ex, account, 200);
            } else {
                notFound(ex);
            }
        } else {
            notFound(ex);
        }
    }

    /** CoreUserProfile of the account. */
    private static JsonObject profile(Account account) {
        JsonObject name = new JsonObject();
        name.addProperty("First", account.mFirstName);
        name.addProperty("Last", account.mLastName);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.mId);
        profile.addProperty("email", account.mEmail);
        profile.addProperty("firstName", account.mFirstName);
        profile.addProperty("lastName", account.mLastName);
        profile.add("Name", name);
        profile.addProperty("hasMSBNotes", account.mPaid);
        return profile;
    }

    /** CoreBibleDataResponse: everything the user has, and whether the client's version is current. */
    private static JsonObject bibleData(Account account, String clientVersion) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("version", account.mCoreVersion);
        for (String collection : CORE_COLLECTIONS) {
            JsonArray array = new JsonArray();
            account.core(collection).values().forEach(array::add);
            attributes.add(collection, array);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", account.mId);
        data.add("attributes", attributes);
        JsonObject result = new JsonObject();
        result.addProperty("upToDate", String.valueOf(account.mCoreVersion).equals(clientVersion));
        result.addProperty("serverVersion", account.mCoreVersion);
        result.add("data", data);
        return result;
    }

    /** A write carries the version the client last saw; any other version is a conflict (409). */
    private boolean checkVersion(HttpExchange ex, Account account, JsonObject data) throws IOException {
        if (data != null && data.has("version") && data.get("version").getAsInt() == account.mCoreVersion) {
            return true;
        }
        sendMutation(ex, account, 409);
        return false;
    }

    /** CoreMutationResult; a successful write raises the user's data version by one. */
    private void sendMutation(HttpExchange ex, Account account, int code) throws IOException {
        if (code == 200) {
            account.mCoreVersion++;
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", code == 200);
        result.addProperty("message", code == 200 ? "OK" : code == 409 ? "Version conflict" : "Not found");
        result.addProperty("version", account.mCoreVersion);
        result.addProperty("serverVersion", account.mCoreVersion);
        result.addProperty("upToDate", code == 200);
        send(ex, code, result);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and tokens

    private Account checkPassword(String email, String password) {
        Account account = email == null ? null : mAccounts.get(email.toLowerCase(Locale.US));
        return account != null && account.mPassword.equals(password) ? account : null;
    }

    private static String newToken(Map<String, Account> tokens, Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private static Account bearer(HttpExchange ex, Map<String, Account> tokens) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
    }

    /** The account of the legacy bearer token, or null after answering 401. */
    private Account legacyAccount(HttpExchange ex) throws IOException {
        Account account = bearer(ex, mLegacyTokens);
        if (account == null) {
            send(ex, 401, message("Authorization has been denied for this request."));
        }
        return account;
    }

    /** The token's account when it is the one named by the email, or null after answering 401. */
    private Account owner(HttpExchange ex, String email) throws IOException {
        Account account = legacyAccount(ex);
        if (account != null && !account.mEmail.equalsIgnoreCase(email)) {
            send(ex, 401, message("Authorization has been denied for this request."));
            return null;
        }
        return account;
    }

    // ---------------------------------------------------------------------------------------------
    // Reading requests, writing responses

    private JsonObject readJson(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(mDataDir, name).toPath())) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(readBody(ex)).getAsJsonObject();
    }

    /** Query keys and values; bare keys such as "notes" map to "". */
    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The string value of a key, or null when it is absent or JSON null. */
    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject message(String text) {
        JsonObject result = new JsonObject();
        result.addProperty("Message", text);
        return result;
    }

    /** 400 in the {"Message","ModelState":{"Error":[..]}} shape WebServiceError reads. */
    private void sendModelErrors(HttpExchange ex, List<String> errors) throws IOException {
        JsonArray array = new JsonArray();
        errors.forEach(array::add);
        JsonObject modelState = new JsonObject();
        modelState.add("Error", array);
        JsonObject result = message("The request is invalid.");
        result.add("ModelState", modelState);
        send(ex, 400, result);
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, message("No HTTP resource was found that matches the request URI '" + ex.getRequestURI() + "'."));
    }

    private void sendOrNotFound(HttpExchange ex, JsonElement json) throws IOException {
        if (json == null) {
            notFound(ex);
        } else {
            send(ex, 200, json);
        }
    }

    private void sendFile(HttpExchange ex, File file, String contentType) throws IOException {
        if (file.isFile()) {
            sendBytes(ex, 200, contentType, Files.readAllBytes(file.toPath()));
        } else {
            notFound(ex);
        }
    }

    /** JSON response; a null body gives an empty one. */
    private void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        sendText(ex, code, "application/json; charset=utf-8", json == null ? "" : mGson.toJson(json));
    }

    private void safeSend(HttpExchange ex, int code, JsonElement json) {
        try {
            send(ex, code, json);
        } catch (IOException e) {
            // The response was already started or the client went away.
        }
    }

    private static void sendText(HttpExchange ex, int code, String contentType, String text) throws IOException {
        sendBytes(ex, code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        System.out.println("  -> " + code);
    }
}
