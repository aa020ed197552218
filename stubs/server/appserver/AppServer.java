// Stand-in for the app's own server, which can't be had here: a plain HTTP server on 127.0.0.1
// that does the work of every endpoint the app calls, in memory, with its users and first block
// list from stubs/data.json. Answers are {success, data, msg} maps; /block/list is a JSON array.
package appserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<Map<String, Object>> users;
    private final Map<String, Map<String, Object>> blocks = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** What /history/save and /report/save were sent, in order. */
    public final List<Map<String, String>> history = new ArrayList<>();
    public final List<Map<String, String>> reports = new ArrayList<>();

    public AppServer(String dataFile) throws IOException {
        Map<String, List<Map<String, Object>>> data = gson.fromJson(
                new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8),
                new TypeToken<Map<String, List<Map<String, Object>>>>() {
                }.getType());
        users = data.get("users");
        for (Map<String, Object> block : data.get("blocks")) {
            blocks.put(block.get("url").toString(), block);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        Object answer;
        switch (path) {
            case "/user/login":
                answer = login(params.get("username"), params.get("password"));
                break;
            case "/user/psw/app":
                answer = setPassword(params, "appPassword");
                break;
            case "/user/psw/app/guest":
                answer = setPassword(params, "appPasswordGuest");
                break;
            case "/user/psw/app/get":
                Map<String, Object> user = userOf(params.get("token"));
                answer = user == null ? result(false, null, "请先登录") : result(true, view(user), "");
                break;
            case "/block/list":
                answer = new ArrayList<>(blocks.values());
                break;
            case "/block/save":
                answer = saveBlocks(params);
                break;
            case "/block/delete":
                answer = deleteBlocks(params);
                break;
            case "/history/save":
                history.add(params);
                answer = result(true, null, "已保存");
                break;
            case "/report/save":
                reports.add(params);
                answer = result(true, null, "举报已提交");
                break;
            case "/upload/image":
                String id = UUID.randomUUID() + ".jpg";
                images.put(id, Base64.getDecoder().decode(params.get("image")));
                Map<String, Object> image = new HashMap<>();
                image.put("url", url() + "/upload/" + id);
                image.put("encryption", Boolean.parseBoolean(params.get("encryption")));
                answer = result(true, image, "上传成功");
                break;
            default:
                byte[] bytes = path.startsWith("/upload/") ? images.get(path.substring(8)) : null;
                send(exchange, bytes == null ? 404 : 200, "image/jpeg", bytes == null ? new byte[0] : bytes);
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> login(String username, String password) {
        for (Map<String, Object> user : users) {
            if (user.get("username").equals(username) && user.get("password").equals(password)) {
                user.put("token", UUID.randomUUID().toString());
                return result(true, view(user), "登录成功");
            }
        }
        return result(false, null, "用户名或密码错误");
    }

    /** Keeps the encrypted password it is sent; an app password also enables the lock. */
    private Map<String, Object> setPassword(Map<String, String> params, String key) {
        Map<String, Object> user = userOf(params.get("token"));
        if (user == null) {
            return result(false, null, "请先登录");
        }
        user.put(key, params.get("appPassword"));
        if (key.equals("appPassword")) {
            user.put("enableAppPassword", 1);
        }
        return result(true, view(user), "密码已保存");
    }

    private Map<String, Object> saveBlocks(Map<String, String> params) {
        if (!isAdmin(params.get("token"))) {
            return result(false, null, "没有权限");
        }
        String[] names = params.get("names").split(","), hosts = params.get("hosts").split(",");
        String[] urls = params.get("urls").split(","), checks = params.get("cks").split(",");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (int i = 0; i < urls.length; i++) {
            if (checks[i].equals("0")) {
                blocks.remove(urls[i]);
            } else {
                Map<String, Object> block = new HashMap<>();
                block.put("url", urls[i]);
                block.put("name", names[i]);
                block.put("host", hosts[i]);
                block.put("updated_at", now);
                blocks.put(urls[i], block);
            }
        }
        return result(true, new ArrayList<>(blocks.values()), "已保存");
    }

    private Map<String, Object> deleteBlocks(Map<String, String> params) {
        if (!isAdmin(params.get("token"))) {
            return result(false, null, "没有权限");
        }
        for (String url : params.get("urls").split(",")) {
            blocks.remove(url);
        }
        return result(true, new ArrayList<>(blocks.values()), "已删除");
    }

    private boolean isAdmin(String token) {
        Map<String, Object> user = userOf(token);
        return user != null && ((Number) user.get("accountType")).intValue() == 8;
    }

    private Map<String, Object> userOf(String token) {
        for (Map<String, Object> user : users) {
            if (token != null && token.equals(user.get("token"))) {
                return user;
            }
        }
        return null;
    }

    /** The user as the app sees it: everything but the password. */
    private static Map<String, Object> view(Map<String, Object> user) {
        Map<String, Object> view = new HashMap<>(user);
        view.remove("password");
        return view;
    }

    private static Map<String, Object> result(boolean success, Object data, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("data", data);
        result.put("msg", msg);
        return result;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
