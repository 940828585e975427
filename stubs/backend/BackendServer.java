/*
 * Stand-in for the app's backend (a server that can't be had here): one small HTTP and HTTPS
 * server that does the work behind every URL the app calls, on data kept in memory and seeded
 * from seed.json beside this file. It checks each request's HMAC signature the way
 * HmacJsonRequest makes it. The static methods acceptRide and finishRide do what the pilot's app
 * would do in a run.
 *
 * The app's host names reach it through the hosts file and certificate that the build makes
 * (build/android-prepare.sh); it listens on 443 (https) and 80 (http).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements HttpHandler {

    private static BackendServer sInstance;

    private final String mScheme;

    private BackendServer(String scheme) {
        mScheme = scheme;
    }

    /** Starts the servers once per JVM, with the seeded data. */
    public static synchronized void start() throws Exception {
        if (sInstance != null) return;
        sInstance = new BackendServer("http");
        reset();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", sInstance);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
        http.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "motolive").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendServer secure = new BackendServer("https");
        https.createContext("/", secure);
        https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r)));
        https.start();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    }

    /** Puts the data back as seed.json gives it. */
    public static synchronized void reset() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            JsonObject db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            db.add("devices", new JsonArray());
            db.add("avaliacoes", new JsonArray());
            DB = db;
            IMAGES.clear();
        }
    }

    // The data is shared by the http and https servers.
    private static JsonObject DB;
    private static final Map<String, byte[]> IMAGES = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /** The data as it stands, for a run to inspect. */
    public static JsonObject db() {
        return DB;
    }

    /** What the pilot's app does when a pilot takes the ride: the ride's JSON, as a push carries it. */
    public static synchronized String acceptRide(long corridaId, long pilotoId) {
        JsonObject corrida = find(DB.getAsJsonArray("corridas"), "id", corridaId);
        corrida.addProperty("piloto_id", pilotoId);
        corrida.addProperty("situacao", "A");
        return rideJson(corrida).toString();
    }

    /** What the pilot's app does when the ride ends: the ride's JSON, as a push carries it. */
    public static synchronized String finishRide(long corridaId) {
        JsonObject corrida = find(DB.getAsJsonArray("corridas"), "id", corridaId);
        corrida.addProperty("situacao", "F");
        return rideJson(corrida).toString();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> query = parseQuery(rawQuery);

            synchronized (BackendServer.class) {
                if (path.startsWith("/media/") && method.equals("GET")) {
                    byte[] image = IMAGES.get(path);
                    if (image == null) throw new Reply(404, "{\"error\": \"not found\"}");
                    status = 200;
                    body = image;
                    type = "image/jpeg";
                } else if (path.equals("/maps/api/geocode/json") && method.equals("GET")) {
                    status = 200;
                    body = geocode(query).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    JsonObject user = authenticate(mScheme + "://" + host + path, rawQuery, method, text, query);
                    JsonObject params = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                    JsonElement answer = route(method, path, query, params, user);
                    status = method.equals("POST") && (path.endsWith("/cadastro/") || path.endsWith("/avaliacao/")
                            || path.endsWith("/aparelhos/")) ? 201 : 200;
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body.getBytes(StandardCharsets.UTF_8);
            if (!reply.body.startsWith("{")) type = "text/plain; charset=utf-8";
        } catch (RuntimeException e) {
            status = 400;
            body = ("{\"error\": \"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String item : rawQuery.split("&")) {
            String[] kv = item.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            if (!query.containsKey(key)) query.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    /**
     * Recomputes api_key over the URL without query, "?", the query items sorted (api_key left
     * out, first of each key kept) and, for POST and PATCH, the body. Returns the signed-in user,
     * or null for the app's own public key.
     */
    private static JsonObject authenticate(String url, String rawQuery, String method, String body,
                                           Map<String, String> query) throws Reply {
        List<String> items = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String item : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String key = item.split("=", 2)[0];
            if (!keys.contains(key) && !key.equals("api_key")) {
                items.add(item);
                keys.add(key);
            }
        }
        Collections.sort(items);
        String signed = url + "?" + String.join("&", items);
        if (method.equals("POST") || method.equals("PATCH")) signed += body;
        if (!hmac(DB.get("hmac_secret").getAsString(), signed).equals(query.get("api_key"))) {
            throw new Reply(401, "{\"error\": \"invalid api_key\"}");
        }
        String publicKey = query.get("public_key");
        if (DB.get("app_public_key").getAsString().equals(publicKey)) return null;
        try {
            JsonObject user = find(DB.getAsJsonArray("users"), "id", Long.parseLong(publicKey));
            if (user != null) return user;
            JsonObject pilot = find(DB.getAsJsonArray("pilots"), "id", Long.parseLong(publicKey));
            if (pilot != null) return pilot;
        } catch (NumberFormatException e) {
            // an unknown key is refused below
        }
        throw new Reply(401, "{\"error\": \"unknown public_key\"}");
    }

    private static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern CADASTRO_ID = Pattern.compile("/api/v1/cadastro/(\\d+)/");
    private static final Pattern CORRIDA_ID = Pattern.compile("/api/v1/corrida/(\\d+)/");
    private static final Pattern APARELHO_ID = Pattern.compile("/gcm/v2/aparelhos/(\\d+)/");
    private static final Pattern PATH_ID = Pattern.compile("/api/v1/\\w+/(\\d+)/");

    private JsonElement route(String method, String path, Map<String, String> query, JsonObject params,
                              JsonObject user) throws Reply {
        String key = method + " " + path;
        Matcher m;
        if (key.equals("POST /api/v1/login/")) return login(params);
        if (key.equals("POST /api/v1/cadastro/")) return signup(params);
        if (key.equals("POST /api/v1/cadastro/facebook_import_data/")) return facebook(params);
        if (user == null) throw new Reply(401, "{\"error\": \"authentication required\"}");
        if (method.equals("PATCH") && (m = CADASTRO_ID.matcher(path)).matches()) return editProfile(m, params, user);
        if (key.equals("POST /api/v1/user/change_password/")) return changePassword(params, user);
        if (key.equals("GET /api/v1/userprofile/")) return userProfiles(query);
        if (key.equals("POST /api/v1/corrida/solicitarcorrida/")) return requestRide(params, user);
        if (key.equals("POST /api/v1/corrida/uscancelarcorrida/")) return cancelRide(params, user);
        if (key.equals("GET /api/v1/corrida/")) return rides(path, query, user);
        if (method.equals("GET") && (m = CORRIDA_ID.matcher(path)).matches()) return ride(Long.parseLong(m.group(1)), user);
        if (key.equals("POST /api/v1/avaliacao/")) return rate(params, user);
        if (key.equals("POST /gcm/v2/aparelhos/")) return registerDevice(params, user);
        if (method.equals("DELETE") && (m = APARELHO_ID.matcher(path)).matches()) return deleteDevice(m, user);
        throw new Reply(404, "{\"error\": \"not found\"}");
    }

    // ------------------------------------------------------------------ accounts

    private static JsonElement login(JsonObject params) throws Reply {
        JsonObject user = find(DB.getAsJsonArray("users"), "email", str(params, "email"));
        if (user == null || str(user, "senha").isEmpty() || !str(user, "senha").equals(str(params, "senha"))) {
            throw new Reply(401, "{\"error\": \"E-mail ou senha incorretos\"}");
        }
        return profile(user);
    }

    private JsonElement signup(JsonObject params) throws Reply {
        String email = str(params, "email");
        if (email.isEmpty() || find(DB.getAsJsonArray("users"), "email", email) != null) {
            throw new Reply(400, "Este e-mail já está cadastrado.");
        }
        boolean social = !str(params, "social_uid").isEmpty();
        if (!social && str(params, "senha").isEmpty()) throw new Reply(400, "Informe uma senha.");
        JsonArray users = DB.getAsJsonArray("users");
        long id = nextId(users);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("profile_id", id);
        user.addProperty("conta_id", id + 100);
        user.addProperty("username", email.split("@")[0]);
        user.addProperty("email", email);
        user.addProperty("senha", str(params, "senha"));
        user.addProperty("imagem", "");
        user.addProperty("thumbnail", "");
        user.addProperty("social_uid", str(params, "social_uid"));
        user.addProperty("social_provider", str(params, "social_provider"));
        updateProfile(user, params);
        users.add(user);
        return profile(user);
    }

    private JsonElement editProfile(Matcher m, JsonObject params, JsonObject user) throws Reply {
        if (user.get("profile_id") == null || Long.parseLong(m.group(1)) != user.get("profile_id").getAsLong()) {
            throw new Reply(403, "Você só pode alterar o próprio perfil.");
        }
        JsonObject other = find(DB.getAsJsonArray("users"), "email", str(params, "email"));
        if (str(params, "email").isEmpty() || (other != null && other != user)) {
            throw new Reply(400, "Este e-mail já está cadastrado.");
        }
        user.addProperty("email", str(params, "email"));
        updateProfile(user, params);
        return profile(user);
    }

    /** Copies the form's fields; a Base64 imagem is kept and served at the path the profile gives. */
    private static void updateProfile(JsonObject user, JsonObject params) {
        user.addProperty("first_name", str(params, "nome"));
        user.addProperty("last_name", str(params, "ultimo_nome"));
        user.addProperty("telefone", str(params, "telefone"));
        user.addProperty("cidade", str(params, "cidade"));
        user.addProperty("estado", str(params, "estado"));
        String imagem = str(params, "imagem");
        if (imagem.startsWith("http")) {
            user.addProperty("imagem", imagem);
        } else if (!imagem.isEmpty()) {
            String imagePath = "/media/perfil/" + user.get("id").getAsLong() + "-" + System.nanoTime() + ".jpg";
            IMAGES.put(imagePath, Base64.getMimeDecoder().decode(imagem));
            user.addProperty("imagem", imagePath);
            user.addProperty("thumbnail", imagePath);
        }
    }

    private static JsonElement facebook(JsonObject params) throws Reply {
        JsonObject account = find(DB.getAsJsonArray("facebook"), "token", str(params, "access_token"));
        if (account == null) throw new Reply(400, "Token do Facebook inválido.");
        JsonObject user = find(DB.getAsJsonArray("users"), "social_uid", str(account, "id"));
        if (user != null) return profile(user);
        JsonObject data = new JsonObject();
        data.addProperty("email", str(account, "email"));
        data.addProperty("first_name", str(account, "first_name"));
        data.addProperty("last_name", str(account, "last_name"));
        data.addProperty("imagem", str(account, "picture"));
        data.addProperty("social_uid", str(account, "id"));
        data.addProperty("social_provider", "facebook");
        return data;
    }

    private static JsonElement changePassword(JsonObject params, JsonObject user) {
        JsonObject answer = new JsonObject();
        if (user.get("senha") == null || !str(user, "senha").equals(str(params, "old_password"))) {
            answer.addProperty("success", false);
            answer.addProperty("msg", "Senha atual incorreta");
        } else if (str(params, "new_password").isEmpty()) {
            answer.addProperty("success", false);
            answer.addProperty("msg", "Informe a nova senha");
        } else {
            user.addProperty("senha", str(params, "new_password"));
            answer.addProperty("success", true);
            answer.addProperty("msg", "Senha alterada com sucesso");
        }
        return answer;
    }

    private static JsonElement userProfiles(Map<String, String> query) {
        JsonArray objects = new JsonArray();
        for (JsonElement e : DB.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (!query.containsKey("id__exact") || query.get("id__exact").equals(user.get("profile_id").getAsString())) {
                objects.add(profile(user));
            }
        }
        return page(objects, "/api/v1/userprofile/", query);
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject usuario = new JsonObject();
        usuario.add("id", user.get("id"));
        for (String field : new String[]{"username", "first_name", "last_name", "email"}) {
            usuario.addProperty(field, str(user, field));
        }
        usuario.addProperty("resource_uri", "/api/v1/user/" + user.get("id").getAsLong() + "/");
        JsonObject profile = new JsonObject();
        profile.add("id", user.get("profile_id"));
        profile.add("conta_id", user.get("conta_id"));
        for (String field : new String[]{"telefone", "cidade", "estado", "imagem", "thumbnail"}) {
            profile.addProperty(field, str(user, field));
        }
        profile.add("usuario", usuario);
        return profile;
    }

    // ------------------------------------------------------------------ rides

    private static JsonElement requestRide(JsonObject params, JsonObject user) {
        JsonObject answer = new JsonObject();
        long conta = Long.parseLong(str(params, "conta_id"));
        if (user.get("conta_id") == null || user.get("conta_id").getAsLong() != conta) {
            answer.addProperty("success", false);
            answer.addProperty("motivo", "Conta inválida.");
            return answer;
        }
        JsonArray corridas = DB.getAsJsonArray("corridas");
        for (JsonElement e : corridas) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("conta_id").getAsLong() == conta && (str(c, "situacao").equals("SP") || str(c, "situacao").equals("A"))) {
                answer.addProperty("success", false);
                answer.addProperty("motivo", "Você já tem uma corrida em andamento.");
                return answer;
            }
        }
        JsonObject corrida = new JsonObject();
        long id = nextId(corridas);
        corrida.addProperty("id", id);
        corrida.addProperty("conta_id", conta);
        corrida.add("piloto_id", JsonNull.INSTANCE);
        corrida.addProperty("situacao", "SP");
        for (String field : new String[]{"origem_address", "origem_geolocation", "origem_rua", "origem_bairro",
                "origem_cidade", "origem_estado", "origem_pais", "descricao", "descricao_destino"}) {
            corrida.addProperty(field, str(params, field));
        }
        corrida.addProperty("data_de_cadastro", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()));
        corridas.add(corrida);
        answer.addProperty("success", true);
        answer.addProperty("id_corrida", id);
        return answer;
    }

    private static JsonElement cancelRide(JsonObject params, JsonObject user) {
        JsonObject answer = new JsonObject();
        JsonObject corrida = find(DB.getAsJsonArray("corridas"), "id", Long.parseLong(str(params, "corrida_id")));
        if (corrida == null || user.get("conta_id") == null
                || corrida.get("conta_id").getAsLong() != user.get("conta_id").getAsLong()) {
            answer.addProperty("success", false);
            answer.addProperty("motivo", "Corrida não encontrada.");
        } else if (!str(corrida, "situacao").equals("SP") && !str(corrida, "situacao").equals("A")) {
            answer.addProperty("success", false);
            answer.addProperty("motivo", "Esta corrida não pode mais ser cancelada.");
        } else {
            corrida.addProperty("situacao", "CPU");
            answer.addProperty("success", true);
            answer.addProperty("msg", "Corrida cancelada.");
        }
        return answer;
    }

    private static JsonElement ride(long id, JsonObject user) throws Reply {
        JsonObject corrida = find(DB.getAsJsonArray("corridas"), "id", id);
        if (corrida == null || !(ownsRide(user, corrida) || drivesRide(user, corrida))) {
            throw new Reply(404, "{\"error\": \"not found\"}");
        }
        return rideJson(corrida);
    }

    private static JsonElement rides(String path, Map<String, String> query, JsonObject user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : DB.getAsJsonArray("corridas")) {
            JsonObject c = e.getAsJsonObject();
            if (query.containsKey("conta__id") && !(ownsRide(user, c) && query.get("conta__id").equals(c.get("conta_id").getAsString()))) continue;
            if (query.containsKey("piloto__id") && !(drivesRide(user, c) && query.get("piloto__id").equals(c.get("piloto_id").getAsString()))) continue;
            if ("false".equals(query.get("piloto__isnull")) && c.get("piloto_id").isJsonNull()) continue;
            found.add(c);
        }
        found.sort((a, b) -> str(b, "data_de_cadastro").compareTo(str(a, "data_de_cadastro")));
        JsonArray objects = new JsonArray();
        for (JsonObject c : found) objects.add(rideJson(c));
        return page(objects, path, query);
    }

    private static boolean ownsRide(JsonObject user, JsonObject corrida) {
        return user.get("conta_id") != null && corrida.get("conta_id").getAsLong() == user.get("conta_id").getAsLong();
    }

    private static boolean drivesRide(JsonObject user, JsonObject corrida) {
        return !corrida.get("piloto_id").isJsonNull() && corrida.get("piloto_id").getAsLong() == user.get("id").getAsLong();
    }

    private static JsonObject rideJson(JsonObject corrida) {
        JsonObject json = corrida.deepCopy();
        json.remove("conta_id");
        json.remove("piloto_id");
        JsonObject piloto = corrida.get("piloto_id").isJsonNull() ? null
                : find(DB.getAsJsonArray("pilots"), "id", corrida.get("piloto_id").getAsLong());
        json.add("piloto", piloto == null ? JsonNull.INSTANCE : piloto.deepCopy());
        json.addProperty("piloto_nome", piloto == null ? "" : str(piloto, "first_name") + " " + str(piloto, "last_name"));
        JsonObject owner = find(DB.getAsJsonArray("users"), "conta_id", corrida.get("conta_id").getAsLong());
        if (owner != null) {
            JsonObject conta = new JsonObject();
            conta.add("id", owner.get("conta_id"));
            conta.addProperty("imagem", str(owner, "imagem"));
            conta.addProperty("thumbnail", str(owner, "thumbnail"));
            conta.add("usuario", profile(owner).get("usuario"));
            json.add("conta", conta);
            json.addProperty("u_nome", str(owner, "first_name") + " " + str(owner, "last_name"));
        }
        return json;
    }

    private static JsonElement rate(JsonObject params, JsonObject user) throws Reply {
        Matcher corridaPath = PATH_ID.matcher(str(params, "corrida"));
        Matcher avaliador = PATH_ID.matcher(str(params, "avaliador"));
        Matcher avaliado = PATH_ID.matcher(str(params, "avaliado"));
        if (!corridaPath.matches() || !avaliador.matches() || !avaliado.matches()
                || Long.parseLong(avaliador.group(1)) != user.get("id").getAsLong()) {
            throw new Reply(400, "{\"error\": \"avaliação inválida\"}");
        }
        JsonObject corrida = find(DB.getAsJsonArray("corridas"), "id", Long.parseLong(corridaPath.group(1)));
        if (corrida == null || !ownsRide(user, corrida)) throw new Reply(404, "{\"error\": \"corrida não encontrada\"}");
        int nota = Integer.parseInt(str(params, "nota"));
        if (nota < 0 || nota > 5) throw new Reply(400, "{\"error\": \"nota inválida\"}");
        JsonArray avaliacoes = DB.getAsJsonArray("avaliacoes");
        JsonObject avaliacao = params.deepCopy();
        avaliacao.addProperty("id", nextId(avaliacoes));
        avaliacoes.add(avaliacao);
        return avaliacao;
    }

    // ------------------------------------------------------------------ devices

    private static JsonElement registerDevice(JsonObject params, JsonObject user) throws Reply {
        if (!str(params, "user").equals("/api/v1/user/" + user.get("id").getAsLong() + "/")) {
            throw new Reply(400, "{\"error\": \"user inválido\"}");
        }
        JsonArray devices = DB.getAsJsonArray("devices");
        JsonObject device = find(devices, "dev_id", str(params, "dev_id"));
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", nextId(devices));
            devices.add(device);
        }
        for (String field : new String[]{"dev_id", "name", "reg_id", "user"}) device.addProperty(field, str(params, field));
        return device;
    }

    private static JsonElement deleteDevice(Matcher m, JsonObject user) throws Reply {
        JsonArray devices = DB.getAsJsonArray("devices");
        JsonObject device = find(devices, "id", Long.parseLong(m.group(1)));
        if (device == null || !str(device, "user").equals("/api/v1/user/" + user.get("id").getAsLong() + "/")) {
            throw new Reply(404, "{\"error\": \"not found\"}");
        }
        devices.remove(device);
        JsonObject answer = new JsonObject();
        answer.addProperty("deleted", true);
        return answer;
    }

    // ------------------------------------------------------------------ geocoding

    /** ?latlng= gives the nearest place within 1 km; ?address= the places whose address holds it. */
    private static JsonElement geocode(Map<String, String> query) {
        // A latlng lookup here yields at most one result, the nearest place within 1 km, unlike
        // the Google Geocoding API, which returns several results from street level up to country.
        // A request with neither latlng nor address gets ZERO_RESULTS here, where the API answers
        // INVALID_REQUEST.
        JsonArray results = new JsonArray();
        JsonObject nearest = null;
        double best = 1.0;
        for (JsonElement e : DB.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            if (query.containsKey("latlng")) {
                String[] ll = query.get("latlng").split(",");
                double km = distanceKm(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]),
                        place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
                if (km <= best) {
                    best = km;
                    nearest = place;
                }
            } else if (query.containsKey("address") && !query.get("address").trim().isEmpty()
                    && str(place, "formatted_address").toLowerCase(Locale.ROOT)
                    .contains(query.get("address").trim().toLowerCase(Locale.ROOT))) {
                results.add(geocodeResult(place));
            }
        }
        if (nearest != null) results.add(geocodeResult(nearest));
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    private static JsonObject geocodeResult(JsonObject place) {
        JsonArray components = new JsonArray();
        String[][] parts = {{"rua", "route"}, {"bairro", "sublocality_level_1"}, {"cidade", "administrative_area_level_2"},
                {"estado", "administrative_area_level_1"}, {"pais", "country"}};
        for (String[] part : parts) {
            JsonObject component = new JsonObject();
            component.addProperty("long_name", str(place, part[0]));
            // short_name repeats long_name here, whereas the Google API gives an abbreviated form
            // where one exists, such as a state's code.
            component.addProperty("short_name", str(place, part[0]));
            JsonArray types = new JsonArray();
            types.add(part[1]);
            component.add("types", types);
            components.add(component);
        }
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", str(place, "formatted_address"));
        result.add("address_components", components);
        result.add("geometry", geometry);
        return result;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ helpers

    /** A list page as {"meta": {..., "next"}, "objects": [...]}, by limit and offset. */
    private static JsonObject page(JsonArray all, String path, Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : DB.get("page_size").getAsInt();
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) objects.add(all.get(i));
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", all.size());
        if (offset + limit < all.size()) {
            StringBuilder next = new StringBuilder(path).append("?");
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey().matches("conta__id|piloto__id|piloto__isnull|id__exact")) {
                    next.append(e.getKey()).append("=").append(e.getValue()).append("&");
                }
            }
            meta.addProperty("next", next.append("limit=").append(limit).append("&offset=").append(offset + limit).toString());
        } else {
            meta.add("next", JsonNull.INSTANCE);
        }
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("objects", objects);
        return answer;
    }

    private static JsonObject find(JsonArray array, String field, Object value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v == null || v.isJsonNull()) continue;
            if (value instanceof Long ? v.getAsLong() == (Long) value : v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static long nextId(JsonArray array) {
        long max = 0;
        for (JsonElement e : array) max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        return max + 1;
    }

    private static String str(JsonObject object, String field) {
        JsonElement v = object.get(field);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }
}
