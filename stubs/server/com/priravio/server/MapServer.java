/*
 * Stand-in for the app's own map server, which is not available. Tests and the host launcher
 * start it inside the Robolectric JVM; the app's NetworkIO talks to it over HTTPS exactly as it
 * would to the real one.
 *
 *   GET /<api>                      -> 200 "OK" (NetworkIO.isHostReachable)
 *   GET /<api>/?cmd=NAME&p=v...      -> "OK\nsky_result:<encoded answer>\n"
 *   GET /<api>/<file name>           -> the raw bytes of filesDir/<file name>
 *
 * <api> is any single path segment ("v1"). Answers are encoded like OFRM.encrypt_message:
 * URL-safe Base64 without padding of the UTF-8 bytes; parameters the app encodes the same way
 * are decoded here. All answers are computed from the files in filesDir and from the state kept
 * in the maps below (users, net groups, telemetry, uploaded exceptions).
 *
 * TLS uses filesDir/localhost.jks (JKS, store and key password "changeit", alias localhost).
 * Call stop() when done: the JDK server's dispatcher thread is not a daemon.
 */
package com.priravio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on loopback: start builds a TLS context from the JKS keystore, and handle routes
 * each GET by path segment count and whether the query holds cmd=. A command's pairs are
 * URL-decoded by query, logged and dispatched in command; most values pass through dec, and any
 * RuntimeException there becomes the answer "false". Accounts, tokens, net groups and telemetry
 * sit in concurrent maps shared by the pool threads, and get_load adds 10 per download in flight,
 * so two give 30. Every file name passes file(), which refuses separators, a leading dot and the
 * keystore.
 */
public class MapServer {

    // ---- what the server holds ------------------------------------------------------------

    public static final String DB_VERSION = "20261201";      // base map version (getdbversion)
    public static final String DB_PREFIX = "bg";             // getdbprefix, also the only domain
    public static final String BASE_MAP_FILE = DB_PREFIX + ".sqlite3";
    public static final String LICENCE_APP_VERSION = "3";
    public static final String LICENCE_DB_VERSION = "2";
    static final int BASE_LOAD = 10;                          // get_load when idle
    static final char[] PASSWORD = "changeit".toCharArray();

    /** Catalogue entry; ids are the indices of InAppManager.feature_names. type: 0 base, 1 one-time, 2 subscription. */
    record Feature(int id, String sku, String file, int type, String version,
                   String titleEn, String titleBg, String descEn, String descBg) {}

    record Bundle(int id, String name, String description, int[] features) {}

    static final List<Feature> FEATURES = List.of(
        new Feature(0, "bg_base_map", BASE_MAP_FILE, 0, DB_VERSION,
            "Base map", "Основна карта", "Road map of Bulgaria", "Пътна карта на България"),
        new Feature(1, "bg_routing_3d_sub_10lv", "", 2, "",
            "3D routing", "3D маршрути", "Turn-by-turn routing with 3D view", "Маршрути с 3D изглед"),
        new Feature(2, "bg_topo_map_sub_20lv", "topo.sqlite3", 2, "20261120",
            "Topographic map", "Топографска карта", "Terrain and trails", "Релеф и пътеки"),
        new Feature(3, "bg_public_transport", "", 2, "",
            "Public transport", "Градски транспорт", "Lines and stops", "Линии и спирки"),
        new Feature(4, "bg_tts_spoken_street_navigation", "", 1, "",
            "Spoken street names", "Изговаряне на улици", "Street names read aloud", "Имената на улиците се изговарят"),
        new Feature(5, "bg_tts_spoken_numbers_roaming", "", 1, "",
            "Spoken numbers", "Изговаряне на числа", "Distances read aloud offline", "Разстоянията се изговарят офлайн"),
        new Feature(6, "bg_police_cam_sub", "speed.sqlite3", 2, "20261115",
            "Speed cameras", "Камери за скорост", "Speed camera warnings", "Предупреждения за камери"),
        new Feature(7, "bg_vis_buildings_points", "pblocks.sqlite3", 1, "20261101",
            "Building numbers", "Номера на сгради", "House numbers on the map", "Номера на сгради на картата"),
        new Feature(8, "bg_vis_buildings_contour", "blocks.sqlite3", 1, "20261101",
            "Building outlines", "Контури на сгради", "Building footprints", "Очертания на сградите"),
        new Feature(9, "bg_dem", "", 1, "",
            "Elevation model", "Модел на релефа", "Terrain heights", "Надморски височини"),
        new Feature(10, "bg_paid_parking_zones", "zones.sqlite3", 1, "20261110",
            "Paid parking zones", "Платени зони", "Blue and green zones", "Синя и зелена зона"),
        new Feature(11, "advanced_city_routing", "", 1, "",
            "City routing", "Градски маршрути", "Advanced routing in cities", "Подробни маршрути в градовете"),
        new Feature(12, "feature_jcv", "jcv.sqlite3", 1, "20261105",
            "Junction view", "Изглед на кръстовища", "Pictures of complex junctions", "Картини на сложни кръстовища"),
        new Feature(13, "feature_lane_assist", "", 1, "",
            "Lane assist", "Помощ за лентите", "Which lane to take", "Коя лента да изберете"),
        new Feature(14, "bg_iso_lines", "iso.sqlite3", 1, "20261120",
            "Contour lines", "Изолинии", "Height contour lines", "Линии на равна височина"));

    // Same grouping as InAppManager.fib (bundle index -> feature indices).
    static final List<Bundle> BUNDLES = List.of(
        new Bundle(0, "bg_ultimate_bundle_50lv", "All features",
            new int[]{7, 8, 10, 13, 12, 11, 2, 14, 9, 3, 4, 5, 6, 1}),
        new Bundle(1, "bg_city_bundle_20lv", "City features", new int[]{7, 8, 10, 13, 12, 1}),
        new Bundle(2, "bg_topo_map_bundle_40lv", "Topographic features", new int[]{2, 14, 9, 11, 1}));

    static final Map<String, String> DOMAINS = Map.of(DB_PREFIX, "Bulgaria");

    static final Map<String, String> LICENCE_APP = Map.of(
        "en", "PriraVio licence: you may use this application for personal navigation. It is provided as is, without warranty.",
        "bg", "Лиценз на PriraVio: можете да използвате приложението за лична навигация. То се предоставя такова, каквото е, без гаранция.",
        "fr", "Licence PriraVio : vous pouvez utiliser cette application pour la navigation personnelle. Elle est fournie telle quelle, sans garantie.",
        "de", "PriraVio-Lizenz: Sie dürfen diese Anwendung zur persönlichen Navigation nutzen. Sie wird ohne Gewähr bereitgestellt.",
        "es", "Licencia de PriraVio: puede usar esta aplicación para la navegación personal. Se proporciona tal cual, sin garantía.",
        "it", "Licenza PriraVio: puoi usare questa applicazione per la navigazione personale. È fornita così com'è, senza garanzia.",
        "tr", "PriraVio lisansı: bu uygulamayı kişisel navigasyon için kullanabilirsiniz. Olduğu gibi, garantisiz sunulur.");

    static final Map<String, String> LICENCE_DB = Map.of(
        "en", "Map data licence: the map data may be used only inside this application and may not be copied or redistributed.",
        "bg", "Лиценз за картните данни: данните се използват само в това приложение и не могат да се копират или разпространяват.",
        "fr", "Licence des données cartographiques : les données ne servent qu'à cette application et ne peuvent être ni copiées ni redistribuées.",
        "de", "Kartendatenlizenz: Die Kartendaten dürfen nur in dieser Anwendung verwendet und weder kopiert noch weitergegeben werden.",
        "es", "Licencia de datos de mapa: los datos solo pueden usarse en esta aplicación y no pueden copiarse ni redistribuirse.",
        "it", "Licenza dei dati cartografici: i dati possono essere usati solo in questa applicazione e non possono essere copiati né ridistribuiti.",
        "tr", "Harita verisi lisansı: veriler yalnızca bu uygulamada kullanılabilir; kopyalanamaz ve yeniden dağıtılamaz.");

    // ---- state ------------------------------------------------------------------------------

    record User(String pass, String key) {}

    static final class Group {
        final String pass;
        final Map<String, String> positions = new ConcurrentHashMap<>(); // member -> "lat,lon,alt,bearing" or ""
        Group(String pass) { this.pass = pass; }
    }

    private final File filesDir;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();          // token -> user
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, String> telemetry = new ConcurrentHashMap<>();       // user \0 key -> value
    private final ConcurrentLinkedQueue<String> exceptions = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    private final AtomicInteger transfers = new AtomicInteger();                   // file downloads in flight
    private HttpsServer server;
    private ExecutorService pool;

    public MapServer(File filesDir) {
        this.filesDir = filesDir;
    }

    /** Binds 127.0.0.1 on an ephemeral port and returns the port. */
    public synchronized int start() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(filesDir, "localhost.jks"))) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "MapServer");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.createContext("/", this::handle);
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("MapServer: TLS setup failed", e);
        }
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    /** Commands received so far, in order (for tests). */
    public List<String> commandLog() { return new ArrayList<>(commands); }

    /** Exceptions sent with Upload_Exception, as "routine|exception|lat|lon" (for tests). */
    public List<String> uploadedExceptions() { return new ArrayList<>(exceptions); }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "method not allowed");
                return;
            }
            String rawQuery = ex.getRequestURI().getRawQuery();
            String[] seg = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            if (seg.length == 1 && !seg[0].isEmpty() && rawQuery != null && rawQuery.contains("cmd=")) {
                String answer;
                try {
                    Map<String, String> q = query(rawQuery);
                    answer = command(q.getOrDefault("cmd", ""), q);
                } catch (RuntimeException e) {   // undecodable parameter and the like
                    answer = "false";
                }
                send(ex, 200, "OK\nsky_result:" + enc(answer) + "\n");
            } else if (seg.length == 1 && !seg[0].isEmpty()) {
                send(ex, 200, "OK\n");
            } else if (seg.length == 2) {
                sendFile(ex, seg[1]);
            } else {
                send(ex, 404, "not found\n");
            }
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f = file(name);
        if (f == null) {
            send(ex, 404, "not found\n");
            return;
        }
        transfers.incrementAndGet();
        try (InputStream in = new FileInputStream(f)) {
            long len = f.length();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, len == 0 ? -1 : len);
            OutputStream out = ex.getResponseBody();
            in.transferTo(out);
        } finally {
            transfers.decrementAndGet();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- commands ----------------------------------------------------------------------------

    private String command(String cmd, Map<String, String> q) {
        commands.add(cmd);
        String feature = q.getOrDefault("feature", "");
        String domain = q.getOrDefault("domain", "");
        switch (cmd) {
            case "get_load":      return String.valueOf(BASE_LOAD + 10 * transfers.get());
            case "get_shake":     return "true";
            case "getdbversion":  return DB_VERSION;
            case "getdbprefix":   return DB_PREFIX;
            case "signal_prepare_begin": case "signal_prepare_end":
            case "signal_download_begin": case "signal_download_end":
                return "true";

            // --- files
            case "getBaseFilesSize": {
                File f = file(BASE_MAP_FILE);
                return f == null ? "false" : "filesize:" + f.length();
            }
            case "prepare_key":
                return describe(file(BASE_MAP_FILE));
            case "prepare_feature_db_key":
                return describe(featureFile(feature, domain));
            case "prepare_feature_db_key_async": {
                File f = featureFile(feature, domain);
                return f == null ? "false" : "filename:" + f.getName();
            }
            case "getfeaturefileversion": {
                Feature ft = feature(feature, domain);
                return ft == null || featureFile(feature, domain) == null ? "" : ft.version();
            }
            case "getfeaturefiledetails": {
                File f = featureFile(feature, domain);
                return f == null ? "false" : "version:" + feature(feature, domain).version() + " " + describe(f);
            }
            case "getFeatureFilesSize": {
                Feature ft = feature(feature, DB_PREFIX);
                if (ft == null) return "false";
                File f = featureFile(feature, DB_PREFIX);
                return "filesize:" + (f == null ? 0 : f.length());
            }
            case "file_exist":
                return String.valueOf(file(dec(q.get("filename"))) != null);
            case "get_file_hash": {
                File f = file(dec(q.get("filename")));
                return f == null ? "false" : String.valueOf(crc32(f));
            }

            // --- users
            case "registeruser": {
                String user = dec(q.get("user"));
                if (user.isEmpty()) return "false";
                return String.valueOf(users.putIfAbsent(user, new User(dec(q.get("pass")), dec(q.get("key")))) == null);
            }
            case "checkuserexists": return String.valueOf(users.containsKey(dec(q.get("user"))));
            case "checkuserpass":   return String.valueOf(passwordOk(dec(q.get("user")), dec(q.get("pass"))));
            case "loginuser": {
                String user = dec(q.get("user"));
                if (!passwordOk(user, dec(q.get("pass")))) return "false";
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return token;
            }

            // --- net groups
            case "NetGroupCreate": {
                String name = dec(q.get("name"));
                String pass = dec(q.get("grouppass"));
                String group = dec(q.get("groupname"));
                if (group.isEmpty() || name.isEmpty()) return "false";
                Group g = groups.computeIfAbsent(group, k -> new Group(pass));
                if (!g.pass.equals(pass)) return "false";
                g.positions.putIfAbsent(name, "");
                return "true";
            }
            case "NetGroupJoin": {
                Group g = group(q);
                String name = dec(q.get("name"));
                if (g == null || name.isEmpty()) return "false";
                g.positions.putIfAbsent(name, "");
                return "true";
            }
            case "NetGroupQuit": {
                Group g = group(q);
                if (g == null || g.positions.remove(dec(q.get("name"))) == null) return "false";
                if (g.positions.isEmpty()) groups.remove(dec(q.get("groupname")), g);
                return "true";
            }
            case "NetGroupUpdateMyPosition": {
                Group g = group(q);
                String name = dec(q.get("name"));
                if (g == null || name.isEmpty()) return "false";
                String pos = num(q, "lat") + "," + num(q, "lon") + "," + num(q, "alt") + "," + num(q, "bearing");
                g.positions.put(name, pos);
                return "true";
            }
            case "NetGroupFetchPosAll": {
                Group g = group(q);
                if (g == null) return "false";
                String other = dec(q.get("other"));
                List<String> lines = new ArrayList<>();
                g.positions.forEach((member, pos) -> {
                    if (!pos.isEmpty() && (other.isEmpty() || other.equals(member))) lines.add(member + "," + pos);
                });
                lines.sort(null);
                return String.join(";", lines);
            }

            // --- telemetry, exceptions
            case "Telemetry_UploadValue":
                telemetry.put(dec(q.get("user")) + "\0" + dec(q.get("key")), dec(q.get("value")));
                return "true";
            case "Telemetry_DownloadValue":
                return telemetry.getOrDefault(dec(q.get("user")) + "\0" + dec(q.get("key")), "");
            case "Upload_Exception":
                exceptions.add(dec(q.get("routine")) + "|" + dec(q.get("exception")) + "|"
                        + dec(q.get("lat")) + "|" + dec(q.get("lon")));
                return "true";

            // --- licences
            case "get_ver_app":  return LICENCE_APP_VERSION;
            case "get_ver_db":   return LICENCE_DB_VERSION;
            case "get_text_app": return licence(LICENCE_APP, dec(q.get("locale")));
            case "get_text_db":  return licence(LICENCE_DB, dec(q.get("locale")));

            // --- catalogue (one JSON object per line, '\n' separated)
            case "getfeaturesdb":        return featuresJson();
            case "getdomains":           return domainsJson();
            case "getbundles":           return bundlesJson();
            case "getfeaturesinbundles": return featuresInBundlesJson();

            // --- licence server: always refused
            case "gettrial": case "getAC":
                return "false";

            default:
                return "false";
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    static String enc(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String dec(String s) {
        if (s == null || s.isEmpty()) return "";
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** A regular file directly in filesDir (never the keystore), or null. */
    private File file(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.startsWith(".") || name.equals("localhost.jks")) return null;
        File f = new File(filesDir, name);
        return f.isFile() ? f : null;
    }

    private static Feature feature(String sku, String domain) {
        if (!DOMAINS.containsKey(domain)) return null;
        for (Feature f : FEATURES) if (f.sku().equals(sku)) return f;
        return null;
    }

    private File featureFile(String sku, String domain) {
        Feature f = feature(sku, domain);
        return f == null || f.file().isEmpty() ? null : file(f.file());
    }

    /** "filename:N filesize:S filehash:H" as NetworkIO.PrepareDB_key parses it, or "false". */
    private static String describe(File f) {
        if (f == null) return "false";
        return "filename:" + f.getName() + " filesize:" + f.length() + " filehash:" + crc32(f);
    }

    static long crc32(File f) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) != -1; ) crc.update(buf, 0, n);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return crc.getValue();
    }

    private boolean passwordOk(String user, String pass) {
        User u = users.get(user);
        return u != null && u.pass().equals(pass);
    }

    /** The group named in the request if its password matches, else null. */
    private Group group(Map<String, String> q) {
        Group g = groups.get(dec(q.get("groupname")));
        return g != null && g.pass.equals(dec(q.get("grouppass"))) ? g : null;
    }

    /** A plain numeric parameter, normalised; throws (-> "false") when missing or not a number. */
    private static String num(Map<String, String> q, String name) {
        return String.valueOf(Double.parseDouble(q.get(name)));
    }

    private static String licence(Map<String, String> texts, String locale) {
        String lang = locale.toLowerCase(Locale.ROOT).split("[_-]")[0];
        return texts.getOrDefault(lang, texts.get("en"));
    }

    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(kv[i]).append("\":\"");
            for (char c : String.valueOf(kv[i + 1]).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
        return sb.append('}').toString();
    }

    private static int firstBundleOf(int featureId) {
        for (int b = BUNDLES.size() - 1; b >= 0; b--)      // the most specific bundle
            for (int id : BUNDLES.get(b).features()) if (id == featureId) return b;
        return -1;
    }

    private static String featuresJson() {
        List<String> lines = new ArrayList<>();
        for (Feature f : FEATURES)
            lines.add(json("ID", f.id(), "BUNDLE_ID", firstBundleOf(f.id()), "FEATURE", f.sku(), "DOMAIN", DB_PREFIX,
                    "DESCRIPTION_EN", f.descEn(), "DESCRIPTION_BG", f.descBg(),
                    "TITLES_EN", f.titleEn(), "TITLES_BG", f.titleBg(), "VERSION", f.version(),
                    "FILES", f.file(), "ORIGINAL_FILES", f.id() == 0 ? "basemap.sqlite3" : f.file(),
                    "API_VERSION", "v1", "TYPE", f.type()));
        return String.join("\n", lines);
    }

    private static String domainsJson() {
        List<String> lines = new ArrayList<>();
        int id = 1;
        for (Map.Entry<String, String> d : DOMAINS.entrySet())
            lines.add(json("ID", id++, "NAME", d.getKey(), "DESCRIPTION", d.getValue()));
        return String.join("\n", lines);
    }

    private static String bundlesJson() {
        List<String> lines = new ArrayList<>();
        for (Bundle b : BUNDLES) {
            List<String> ids = new ArrayList<>();
            for (int id : b.features()) ids.add(String.valueOf(id));
            lines.add(json("ID", b.id(), "NAME", b.name(), "DESCRIPTION", b.description(),
                    "FEATURES", String.join(",", ids)));
        }
        return String.join("\n", lines);
    }

    private static String featuresInBundlesJson() {
        List<String> lines = new ArrayList<>();
        int row = 1;
        for (Bundle b : BUNDLES)
            for (int id : b.features())
                lines.add(json("ID", row++, "BUNDLE", b.id(), "FEATURE", id,
                        "DESCRIPTION", FEATURES.get(id).sku() + " in " + b.name(), "NOTES", ""));
        return String.join("\n", lines);
    }
}
