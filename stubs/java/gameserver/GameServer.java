/*
 * Stand-in for the game's server; see README. A plain HTTP server on 127.0.0.1 at the port of the
 * manifest's product URL. It serves the data files of stubs/server/data, publishes the hot-so repo
 * (HotSoRepo) under /web and mirrors it under /cdn, answers the DES-encoded http-cmd commands and the joint pay
 * callback (not paid unless test code calls SetPaid(true)).
 */
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvetro.jean.DesUtil;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.FsHelper;
import com.telvetro.lowsdk.LowSdkEnvir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {
    /** Where the plain files live, relative to the project root. */
    static final File SERVER_DIR = new File("stubs/server");

    /** The keys the app encrypts with: HttpCmd's commands, AceEspn's pay orders. */
    private static final String HTTP_CMD_DES_KEY = "HTTP_CMD_DES_KEY";
    private static final String PAY_DES_KEY = "{0}:{1}/";
    private static final String HTTP_CMD_PREFIX = "http-cmd-";
    private static final String LOGIC_ROOT = "/logic/";
    private static final String HOT_SO_REPO = "HotSo/repo/android";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File root;
    private final HotSoRepo hotSoRepo;
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /** The first temp active id each device reported; answered back as its former id. */
    private final Map<String, String> formerTempActiveIds = new ConcurrentHashMap<>();
    private volatile boolean bPaid = false;

    private GameServer(int port) throws IOException {
        root = Files.createTempDirectory("gameserver").toFile();
        FsHelper.Copy(new File(SERVER_DIR, "data"), new File(root, "data"), false);
        hotSoRepo = new HotSoRepo(new File(SERVER_DIR, "hotso"), new File(root, "web/" + HOT_SO_REPO));
        Publish(null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::Handle);
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Starts the server at the port of the manifest's product URL ("127.0.0.1:18080"); the app's
     * environment must be set up already.
     */
    public static GameServer Start() {
        String implyIp = LowSdkEnvir.Product.getRec().GetUrl().ImplyIp;
        try {
            return new GameServer(Integer.parseInt(implyIp.substring(implyIp.lastIndexOf(':') + 1)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void Stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            FsHelper.Delete(root);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** How the joint pay callback answers: "success" when paid, "fail" otherwise. */
    public void SetPaid(boolean bPaid) {
        this.bPaid = bPaid;
    }

    /**
     * Publishes the hot-so repo of the given payload version (a folder of stubs/server/hotso; null
     * for the newest) on the web server and on its CDN mirror.
     */
    public void Publish(String version) {
        try {
            hotSoRepo.Publish(version);
            File cdnRepo = new File(root, "cdn/" + HOT_SO_REPO);
            if (cdnRepo.exists()) {
                FsHelper.Delete(cdnRepo);
            }
            FsHelper.Copy(new File(root, "web/" + HOT_SO_REPO), cdnRepo, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The file served for a URL path, e.g. "/data/v2/d1/maintenance_variable.json". */
    public File File(String urlPath) {
        return new File(root, urlPath);
    }

    /** Requests served so far, "METHOD path" with the decoded body of a command or order. */
    public List<String> Served() {
        synchronized (served) {
            return new ArrayList<>(served);
        }
    }

    private void Handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (name.startsWith(HTTP_CMD_PREFIX)) {
                    String req = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(body, HTTP_CMD_DES_KEY);
                    served.add("POST " + path + " " + req);
                    String ack = new Gson().toJson(Ack(name.substring(HTTP_CMD_PREFIX.length()), new Gson().fromJson(req, JsonObject.class)));
                    Answer(exchange, 200, DesUtil.encrypt_FromPlainText_ToEncryptedBase64(ack, HTTP_CMD_DES_KEY));
                } else if (path.startsWith(LOGIC_ROOT)) {
                    // Joint pay callback: <logic root>/<joint id>/<channel id>/<product id>
                    String order = DesUtil.decrypt_FromEncryptedBase64_ToPlainText(body, PAY_DES_KEY);
                    if (!new Gson().fromJson(order, JsonObject.class).getAsJsonObject("channel_order").has("id")) {
                        throw new IllegalArgumentException("order without channel_order.id");
                    }
                    served.add("POST " + path + " " + order);
                    Answer(exchange, 200, bPaid ? "success" : "fail");
                } else {
                    served.add("POST " + path);
                    Answer(exchange, 404, "");
                }
            } else {
                served.add("GET " + path);
                File file = File(path);
                if (file.isFile()) {
                    Answer(exchange, 200, FileHelper.ReadAllByte(file));
                } else {
                    Answer(exchange, 404, "");
                }
            }
        } catch (Exception e) {
            served.add("BAD " + path + " " + e);
            Answer(exchange, 400, String.valueOf(e));
        }
    }

    /** The ack of a command, as HttpCmd's Ack classes read it. */
    private JsonObject Ack(String cmd, JsonObject req) {
        JsonObject ack = new JsonObject();
        switch (cmd) {
            case "ReqTempActive":
                if (!req.has("tempActiveId")) {
                    throw new IllegalArgumentException("ReqTempActive without tempActiveId");
                }
                break;
            case "ReqDeviceMsg":
                String strTempActiveId = req.get("tempActiveId").getAsString();
                String strFormer = formerTempActiveIds.putIfAbsent(req.get("deviceId").getAsString(), strTempActiveId);
                ack.addProperty("formerTempActiveId", strFormer == null ? strTempActiveId : strFormer);
                ack.addProperty("reviewSpyFlag", false);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + cmd);
        }
        ack.addProperty("ret", 0);
        return ack;
    }

    private static void Answer(HttpExchange exchange, int code, String text) throws IOException {
        Answer(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void Answer(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
