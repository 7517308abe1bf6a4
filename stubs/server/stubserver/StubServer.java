/*
 * Stand-in for the bike-sharing app's backend (JSON-over-POST HTTP API and the ride WebSocket) and for
 * its SMS gateway. It is NOT the real server: a small in-memory imitation on 127.0.0.1 for local runs and
 * tests, built on okhttp3 MockWebServer and org.json. State (users, rides, money, bikes) starts from
 * stubs/server/data.json; every answer is computed from the request and that state by the rules in
 * shared/server-api.md. SMS codes are printed as "SMS <pn> <code>" on System.out instead of being sent.
 * The seeded city lies around lat 38.9140, lng 121.6147 (fence 中山区服务区 centred there).
 * Run: java -cp <test classpath> stubserver.StubServer [port] [data file]
 */
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    static class User {
        String pn, nick, pic = "";
        int credit, deposit, balance, gift;
        boolean verified;
        Ride ride;
        final List<JSONObject> credits = new ArrayList<>(), bills = new ArrayList<>(), trips = new ArrayList<>(),
                reds = new ArrayList<>(), vouchers = new ArrayList<>();
        final Map<String, JSONObject> orders = new HashMap<>();
        JSONObject push;
    }

    static class Bike {
        String qr, status;
        double lat, lng;
        int batt;
        Ride ride;
    }

    static class Ride {
        String orderId, useStatus = "1";
        User user;
        Bike bike;
        long start, lockedMs, lockStart;
    }

    private static final List<String> TOKEN_PATHS = Arrays.asList("/auth/logout", "/auth/realname",
            "/user/getinfo", "/user/updateinfo", "/user/trip", "/user/creditlist", "/user/redenvelope",
            "/account/amount", "/account/billlist", "/account/charge", "/account/chargecb", "/account/refund",
            "/raffle/queryuserrafflelist", "/raffle/exchangecode", "/bike/faultreport", "/message/savejpushinfo",
            "/map/nearbike", "/map/nearfav", "/bike/getinfo", "/bike/usingloca");
    private static final String APK_PATH = "/download/app.apk";
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName()); // kept: a logger only referenced weakly loses its level

    private final JSONObject data;
    private final long pushMillis;
    private final Random random = new Random();
    private final Map<String, String[]> sms = new HashMap<>();          // pn -> {code, type}
    private final Map<String, User> users = new HashMap<>();            // pn -> user
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Bike> bikes = new LinkedHashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();        // path -> {bytes, content type}
    private final Map<WebSocket, User> sockets = new LinkedHashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private MockWebServer server;
    private ScheduledExecutorService pusher;
    private String base;
    private long clockOffset;
    private int seq;

    /** Loads the seed data; ride status pushes go out every pushMillis while a ride lasts. */
    public StubServer(String dataFile, long pushMillis) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.pushMillis = pushMillis;
        JSONArray list = data.getJSONArray("bikes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Bike b = new Bike();
            b.qr = o.getString("bike_qr");
            b.lat = o.getDouble("lat");
            b.lng = o.getDouble("lng");
            b.batt = o.getInt("batt");
            b.status = o.getString("status");
            bikes.put(b.qr, b);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 1 ? args[1] : "stubs/server/data.json", 5000);
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server: " + s.baseUrl() + "  WebSocket: " + s.wsUrl() + "<token>");
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base url. */
    public synchronized String start(int port) throws IOException {
        QUIET.setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StubServer.this.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + server.getPort();
        pusher = Executors.newSingleThreadScheduledExecutor();
        pusher.scheduleAtFixedRate(new Runnable() {
            public void run() {
                pushAll();
            }
        }, pushMillis, pushMillis, TimeUnit.MILLISECONDS);
        return base;
    }

    public void stop() throws IOException {
        List<WebSocket> open;
        synchronized (this) {
            pusher.shutdownNow();
            open = new ArrayList<>(sockets.keySet());
            sockets.clear();
        }
        for (WebSocket ws : open) ws.cancel();
        server.shutdown();
    }

    public String baseUrl() {
        return base;
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/socket/conn?token=";
    }

    /** The last SMS code sent to pn that has not been used yet, or null. */
    public synchronized String lastSmsCode(String pn) {
        String[] s = sms.get(pn);
        return s == null ? null : s[0];
    }

    /** Moves the server's clock forward (ride time and pricing). */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** For tests: sets a field of a seed entry ("app", or item index of a list such as "ads"); returns the old value. */
    public synchronized Object setSeed(String key, int index, String name, Object value) throws JSONException {
        Object o = data.get(key);
        JSONObject entry = o instanceof JSONArray ? ((JSONArray) o).getJSONObject(index) : (JSONObject) o;
        Object old = entry.opt(name);
        entry.put(name, value);
        return old;
    }

    /** The fault reports received so far (request fields without token, plus pn). */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    // ---------------------------------------------------------------- HTTP

    private MockResponse dispatch(RecordedRequest req) {
        HttpUrl url = req.getRequestUrl();
        String path = url.encodedPath();
        if ("GET".equals(req.getMethod())) {
            if (path.equals("/socket/conn") && "websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
                MockResponse r = new MockResponse().withWebSocketUpgrade(new Conn(url.queryParameter("token")));
                String proto = req.getHeader("Sec-WebSocket-Protocol");
                if (proto != null) r.setHeader("Sec-WebSocket-Protocol", proto.split(",")[0].trim());
                return r;
            }
            Object[] f;
            synchronized (this) {
                // the update package says the version that /app/info announces now
                f = path.equals(APK_PATH) ? new Object[]{("stand-in app package, version " + data.optJSONObject("app")
                        .optString("version")).getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive"}
                        : files.get(path);
            }
            if (f == null) return new MockResponse().setResponseCode(404);
            return new MockResponse().setHeader("Content-Type", f[1]).setBody(new Buffer().write((byte[]) f[0]));
        }
        String type = req.getHeader("Content-Type");
        byte[] body = req.getBody().readByteArray();
        try {
            JSONObject out;
            if (type != null && type.startsWith("multipart/")) {
                Map<String, Object[]> parts = multipart(type, body);
                synchronized (this) {
                    out = path.equals("/upload/file") ? upload(parts) : null;
                }
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                synchronized (this) {
                    out = handle(path, in);
                }
            }
            if (out == null) return new MockResponse().setResponseCode(404);
            return json(out);
        } catch (JSONException e) {
            return json(fail("01", "请求格式错误"));
        }
    }

    private JSONObject handle(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/auth/requestsmsvc": {
                String pn = in.optString("pn"), type = in.optString("type");
                if (!pn.matches("1\\d{10}")) return fail("01", "手机号格式错误");
                if (!type.equals("1") && !type.equals("2")) return fail("01", "验证码类型错误");
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(pn, new String[]{code, type});
                System.out.println("SMS " + pn + " " + code);
                return ok();
            }
            case "/auth/register": {
                String pn = in.optString("pn");
                if (!codeMatches(pn, "1", in.optString("vc"))) return fail("01", "验证码错误");
                User u = users.get(pn);
                if (u == null) {
                    u = new User();
                    u.pn = pn;
                    u.nick = "";
                    u.credit = data.getInt("start_credit");
                    u.credits.add(new JSONObject().put("change_type", "1").put("change_value", u.credit)
                            .put("create_time", time(now())).put("type_des", "注册奖励"));
                    users.put(pn, u);
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u);
                return ok(new JSONObject().put("token", token));
            }
            case "/account/getactivitychargelist": {
                JSONArray list = data.getJSONObject("charge_lists").optJSONArray(in.optString("charge_type"));
                return list == null ? fail("01", "充值类型错误") : ok(new JSONObject().put("list", list));
            }
            case "/advertisement/advertisementinfo": {
                JSONArray ads = data.getJSONArray("ads"), list = new JSONArray();
                for (int i = 0; i < ads.length(); i++) {
                    if (ads.getJSONObject(i).optString("type").equals(in.optString("type"))) list.put(ads.get(i));
                }
                return list.length() == 0 ? fail("01", "暂无广告") : ok(new JSONObject().put("list", list));
            }
            case "/app/info": {
                JSONObject app = data.getJSONObject("app");
                return ok().put("download_url", base + APK_PATH).put("update_type", app.getString("update_type"))
                        .put("version", app.getString("version")).put("open", app.getString("open"));
            }
            case "/fence/companyinfo":
                return ok().put("ph", data.getString("service_phone"));
            case "/activity/queryactivityinfo":
                return ok(new JSONObject().put("list", data.getJSONArray("activities")));
        }
        User u = tokens.get(in.optString("token"));
        if (u == null) return TOKEN_PATHS.contains(path) ? fail("09", "登录已失效，请重新登录") : null;
        switch (path) {
            case "/auth/logout":
                tokens.remove(in.optString("token"));
                return ok();
            case "/auth/realname":
                if (in.optString("id_num").length() != 18) return fail("01", "身份证号格式错误");
                u.verified = true;
                return ok();
            case "/user/getinfo": {
                int distance = 0, coupon = 0;
                for (JSONObject t : u.trips) distance += t.getInt("distance");
                for (JSONObject v : u.vouchers) if (v.getString("state").equals("0")) coupon++;
                JSONObject ride = new JSONObject().put("distance", distance).put("calories", distance * 40)
                        .put("reduce_co2", Math.round(distance * 0.0275) / 100.0);
                return ok(new JSONObject().put("nick_name", u.nick).put("pic_url", u.pic).put("credit", u.credit)
                        .put("coupon", coupon).put("auth_status", authStatus(u))
                        .put("amount", new JSONObject().put("amount", u.balance).put("gift_amount", u.gift))
                        .put("Ride", ride));
            }
            case "/user/updateinfo": {
                if (in.has("nick_name")) {
                    String nick = in.optString("nick_name").trim();
                    if (nick.isEmpty()) return fail("01", "昵称不能为空");
                    u.nick = nick;
                    return ok();
                }
                String pn = in.optString("phone_num");
                if (!codeMatches(pn, "2", in.optString("vc"))) return fail("01", "验证码错误");
                if (users.containsKey(pn)) return fail("01", "该手机号已被使用");
                users.remove(u.pn);
                u.pn = pn;
                users.put(pn, u);
                return ok();
            }
            case "/user/trip":
                return ok().put("data", page(u.trips, in.optInt("page", 1), in.optInt("size", 10)));
            case "/user/creditlist":
                return ok().put("data", page(u.credits, in.optInt("page", 1), in.optInt("size", 10)));
            case "/user/redenvelope":
                return ok().put("data", page(u.reds, in.optInt("page", 1), in.optInt("size", 10)));
            case "/raffle/queryuserrafflelist":
                return ok(new JSONObject().put("list", page(u.vouchers, in.optInt("page", 1), in.optInt("page_size", 10))));
            case "/account/amount":
                return ok(new JSONObject().put("deposit_amount", u.deposit).put("account_amount", u.balance)
                        .put("discount_amount", u.gift).put("real_total_amount", u.balance + u.gift));
            case "/account/billlist":
                return ok().put("data", page(u.bills, in.optInt("page", 1), in.optInt("size", 10)));
            case "/account/charge": {
                int amount = in.optInt("pay_amount"), discount = in.optInt("discount"), trade = in.optInt("trade_type");
                if (amount <= 0 || discount < 0 || discount >= amount || (trade != 1 && trade != 2)) {
                    return fail("01", "充值金额有误");
                }
                String id = newId("C"), channel = in.optString("pay_channel", "1");
                u.orders.put(id, new JSONObject().put("trade_type", trade).put("pay_amount", amount)
                        .put("discount", discount).put("pay_channel", channel));
                String order = "out_trade_no=" + id + "&total_amount=" + (amount - discount) / 100.0
                        + "&subject=" + (trade == 1 ? "deposit" : "recharge") + "&pay_channel=" + channel;
                return ok(new JSONObject().put("charge_token", order).put("order_id", id));
            }
            case "/account/chargecb": {
                JSONObject o = u.orders.remove(in.optString("order_id"));
                if (o == null) return fail("01", "订单不存在或已处理");
                int amount = o.getInt("pay_amount"), discount = o.getInt("discount");
                if (o.getInt("trade_type") == 1) {
                    u.deposit += amount;
                    bill(u, "押金充值", o.getString("pay_channel"), amount);
                } else {
                    u.balance += amount - discount;
                    u.gift += discount;
                    bill(u, "余额充值", o.getString("pay_channel"), amount - discount);
                }
                return ok();
            }
            case "/account/refund": {
                if (u.ride != null) return fail("01", "骑行中不能退款");
                int trade = in.optInt("trade_type");
                int amount = trade == 1 ? u.deposit : trade == 2 ? u.balance : 0;
                if (amount <= 0) return fail("01", "没有可退的金额");
                if (trade == 1) u.deposit = 0;
                else u.balance = 0;
                bill(u, trade == 1 ? "押金退款" : "余额退款", "0", amount);
                return ok();
            }
            case "/raffle/exchangecode": {
                String code = in.optString("code").trim();
                JSONObject v = data.getJSONObject("exchange_codes").optJSONObject(code);
                if (v == null || usedCodes.contains(code)) return fail("01", "兑换码无效或已使用");
                usedCodes.add(code);
                u.vouchers.add(0, new JSONObject().put("raffle_url", v.getString("raffle_url"))
                        .put("expire_time", time(now() + v.getInt("expire_days") * 86400000L))
                        .put("raffle_name", v.getString("raffle_name")).put("raffle_amount", v.getInt("raffle_amount"))
                        .put("raffle_type", v.getString("raffle_type")).put("state", "0"));
                return ok();
            }
            case "/bike/faultreport": {
                String code = in.optString("fault_code");
                if (code.isEmpty()) return fail("01", "请选择故障类型");
                if (!code.equals("9") && !bikes.containsKey(in.optString("bike_qr"))) return fail("01", "车辆编号不存在");
                JSONObject r = new JSONObject(in.toString());
                r.remove("token");
                reports.add(r.put("pn", u.pn).put("time", time(now())));
                return ok();
            }
            case "/message/savejpushinfo":
                u.push = new JSONObject().put("pchannel_id", in.optString("pchannel_id")).put("dev_id", in.optString("dev_id"));
                return ok();
            case "/map/nearbike":
                return nearBike(in);
            case "/map/nearfav":
                return nearFav(in);
            case "/bike/getinfo": {
                Bike b = bikes.get(in.optString("bike_qr"));
                if (b == null) return fail("01", "车辆不存在");
                return ok(new JSONObject().put("batt", b.batt).put("distance", b.batt * data.getInt("range_per_batt_m"))
                        .put("status", b.status).put("loca", place(b)).put("status_des", statusText(b.status))
                        .put("om_price", data.getInt("om_price")).put("om_price_min", data.getInt("om_price_min")));
            }
            case "/bike/usingloca": {
                if (u.ride == null) return fail("01", "当前没有骑行订单");
                Bike b = u.ride.bike;
                String code = loca(b);
                JSONObject p = parkingAt(b);
                String desc;
                if (code.equals("5")) desc = "您在服务区内，但不在停车点";
                else if (code.equals("7")) desc = "您当前不在服务区内，还车将额外收取搬运费" + carryFee(b) / 100.0 + "元";
                else if (code.equals("10")) desc = "您距服务区超过" + data.getInt("max_fence_km") + "公里";
                else desc = "您在" + p.getString("description") + (code.equals("1") ? "" : "，还车可得红包"
                            + (code.equals("2") ? data.getInt("red_packet") : data.getInt("carry_red_packet")) / 100.0 + "元");
                return ok(new JSONObject().put("loca", code).put("desc", desc));
            }
        }
        return null;
    }

    private JSONObject upload(Map<String, Object[]> parts) throws JSONException {
        User u = tokens.get(text(parts.get("token")));
        if (u == null) return fail("09", "登录已失效，请重新登录");
        Object[] file = parts.get("file");
        String type = text(parts.get("file_type"));
        if (file == null || ((byte[]) file[0]).length == 0 || (!type.equals("1") && !type.equals("2"))) {
            return fail("01", "上传文件有误");
        }
        String path = "/upload/files/" + newId("F");
        files.put(path, file);
        if (type.equals("1")) u.pic = base + path;
        return ok(new JSONObject().put("url", base + path));
    }

    private JSONObject nearBike(JSONObject in) throws JSONException {
        double lat = in.optDouble("lat"), lng = in.optDouble("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("01", "位置信息有误");
        double radius = in.optDouble("scale", 10) * data.getInt("radius_per_scale_m");
        List<Object[]> near = new ArrayList<>();
        for (Bike b : bikes.values()) {
            double d = dist(lat, lng, b.lat, b.lng);
            if (b.ride == null && d <= radius) near.add(new Object[]{d, b});
        }
        near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray list = new JSONArray();
        for (int i = 0; i < near.size() && i < in.optInt("limit", 20); i++) {
            Bike b = (Bike) near.get(i)[1];
            list.put(new JSONObject().put("lng", b.lng).put("lat", b.lat).put("status", b.status).put("bike_qr", b.qr));
        }
        return ok().put("data", list.length() == 0 ? "null" : list);
    }

    private JSONObject nearFav(JSONObject in) throws JSONException {
        double lat = in.optDouble("lat"), lng = in.optDouble("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("01", "位置信息有误");
        double radius = in.optDouble("scale", 10) * data.getInt("radius_per_scale_m");
        boolean fences = in.optInt("types") == 1;
        JSONArray all = data.getJSONArray(fences ? "fences" : "parking"), list = new JSONArray();
        for (int i = 0; i < all.length() && list.length() < in.optInt("limit", 10); i++) {
            JSONObject f = all.getJSONObject(i);
            double d = fences ? fenceDistance(f, lat, lng) : dist(lat, lng, f.getDouble("lat"), f.getDouble("lng"));
            if (d > radius) continue;
            list.put(new JSONObject().put("fence_mars_lng", f.getDouble("lng")).put("fence_mars_lat", f.getDouble("lat"))
                    .put("description", f.getString("description"))
                    .put("mars_gps_list", fences ? f.getJSONArray("points") : new JSONArray()));
        }
        return ok().put("data", list.length() == 0 ? "null" : list);
    }

    // ---------------------------------------------------------------- WebSocket

    class Conn extends WebSocketListener {
        final String token;

        Conn(String token) {
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            opened(ws, token);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            message(ws, token, text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            closed(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            closed(ws);
        }
    }

    private synchronized void opened(WebSocket ws, String token) {
        User u = token == null ? null : tokens.get(token);
        try {
            if (u == null) {
                ws.send(fail("09", "登录已失效，请重新登录").put("url", "/socket/conn").toString());
                return;
            }
            sockets.put(ws, u);
            ws.send(ok().put("url", "/socket/conn").toString());
            if (u.ride != null) push(u.ride);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void closed(WebSocket ws) {
        sockets.remove(ws);
    }

    private synchronized void message(WebSocket ws, String token, String text) {
        try {
            JSONObject m = new JSONObject(text), d = m.optJSONObject("data");
            if (d == null) d = new JSONObject();
            String url = m.optString("url");
            User u = tokens.get(token);
            Ride r = u == null ? null : u.ride;
            JSONObject out;
            boolean pushAfter = false;
            if (url.equals("/socket/heart/ping")) {
                out = ok();
                url = "/socket/heart/pong";
            } else if (u == null) {
                out = fail("09", "登录已失效，请重新登录");
            } else if (url.equals("/socket/bike/use")) {
                Bike b = bikes.get(d.optString("bike_qr"));
                String auth = authStatus(u);
                if (!auth.equals("0")) {
                    out = fail("01", auth.equals("-4") ? "请先实名认证" : auth.equals("-1") ? "请先缴纳押金"
                            : auth.equals("-2") ? "账户余额不足" : "账户已被冻结，请联系客服");
                } else if (r != null) out = fail("01", "您有进行中的订单");
                else if (b == null) out = fail("01", "车辆不存在");
                else if (b.ride != null) out = fail("01", "车辆正在使用中");
                else if (b.status.equals("1")) out = fail("01", "车辆维护中");
                else {
                    r = new Ride();
                    r.orderId = newId("R");
                    r.user = u;
                    r.bike = b;
                    r.start = now();
                    u.ride = b.ride = r;
                    out = ok(new JSONObject().put("order_id", r.orderId).put("bike_qr", b.qr));
                    pushAfter = true;
                }
            } else if (url.equals("/socket/bike/templock") || url.equals("/socket/bike/tempunlock")) {
                if (r == null || !r.bike.qr.equals(d.optString("bike_qr"))) {
                    out = fail("01", "没有该车的骑行订单");
                } else {
                    boolean lock = url.endsWith("/templock");
                    if (lock && r.useStatus.equals("1")) r.lockStart = now();
                    if (!lock && r.useStatus.equals("5")) r.lockedMs += now() - r.lockStart;
                    r.useStatus = lock ? "5" : "1";
                    out = ok();
                    pushAfter = true;
                }
            } else if (url.equals("/socket/bike/return")) {
                if (r == null || !r.orderId.equals(d.optString("order_id"))) out = fail("01", "订单不存在");
                else out = ok(endRide(r));
            } else if (url.equals("/socket/bike/findbysound") || url.equals("/socket/bike/findbylight")) {
                out = bikes.containsKey(d.optString("bike_qr")) ? ok() : fail("01", "车辆不存在");
            } else {
                out = fail("01", "未知请求");
            }
            ws.send(out.put("url", url).put("seq", m.opt("seq")).toString());
            if (pushAfter) push(r);
        } catch (JSONException e) {
            ws.send("{\"state\":\"01\",\"state_info\":\"请求格式错误\"}");
        }
    }

    private JSONObject endRide(Ride r) throws JSONException {
        long now = now();
        if (r.useStatus.equals("5")) r.lockedMs += now - r.lockStart;
        r.useStatus = "1";
        User u = r.user;
        Bike b = r.bike;
        int minutes = (int) ((now - r.start) / 60000), pay = price(r, now), distance = distance(r, now);
        String code = loca(b);
        boolean outside = code.equals("7") || code.equals("10");
        int sub = outside ? carryFee(b) : 0, cost = pay + sub, fromGift = Math.min(u.gift, cost);
        u.gift -= fromGift;
        u.balance -= cost - fromGift;
        int amount = u.balance + u.gift;
        int give = code.equals("2") ? data.getInt("red_packet") : code.equals("3") ? data.getInt("carry_red_packet") : 0;
        if (give > 0) {
            u.gift += give;
            u.reds.add(0, new JSONObject().put("order_id", r.orderId).put("bill_time", time(now))
                    .put("bill_amount", give).put("bill_type", code.equals("2") ? "1" : "2"));
        }
        if (outside) {
            int penalty = data.getInt("credit_penalty");
            u.credit -= penalty;
            u.credits.add(0, new JSONObject().put("change_type", "2").put("change_value", penalty)
                    .put("create_time", time(now)).put("type_des", "服务区外还车"));
            b.status = "4";
        } else if (b.status.equals("4")) {
            b.status = "0";
        }
        u.trips.add(0, new JSONObject().put("begin_time", time(r.start)).put("bike_qr", b.qr).put("order_id", r.orderId)
                .put("real_pay", cost).put("use_time", minutes).put("distance", distance));
        bill(u, "骑行消费", "0", cost);
        u.ride = b.ride = null;
        return new JSONObject().put("usetime", minutes).put("pay", pay).put("amount", amount)
                .put("give_amount", give).put("sub_amount", sub);
    }

    private void push(Ride r) throws JSONException {
        long now = now();
        JSONObject d = new JSONObject().put("batt", r.bike.batt).put("bike_qr", r.bike.qr)
                .put("use_time", (now - r.start) / 60000).put("order_id", r.orderId).put("use_status", r.useStatus)
                .put("distance", distance(r, now)).put("use_price", price(r, now));
        String text = ok(d).put("url", "/socket/bike/status/using").toString();
        for (Map.Entry<WebSocket, User> e : sockets.entrySet()) {
            if (e.getValue() == r.user) e.getKey().send(text);
        }
    }

    private synchronized void pushAll() {
        try {
            for (Bike b : bikes.values()) if (b.ride != null) push(b.ride);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- rules

    private String authStatus(User u) {
        if (!u.verified) return "-4";
        if (u.deposit <= 0 && u.credit < 100) return "-1";
        if (u.balance + u.gift <= 0) return "-2";
        if (u.credit < 60) return "-3";
        return "0";
    }

    /** om_price for every started om_price_min minutes. */
    private int price(Ride r, long now) throws JSONException {
        return data.getInt("om_price") * (int) ((now - r.start) / (data.getInt("om_price_min") * 60000L) + 1);
    }

    /** Metres ridden: riding time (not temporarily locked) at the data file's speed. */
    private int distance(Ride r, long now) throws JSONException {
        long riding = now - r.start - r.lockedMs - (r.useStatus.equals("5") ? now - r.lockStart : 0);
        return (int) (riding * data.getInt("ride_speed_m_per_min") / 60000);
    }

    /** usingloca code for where the bike stands: 1/2/3 at a parking point, 5 in a fence, 7 outside, 10 too far. */
    private String loca(Bike b) throws JSONException {
        JSONObject p = parkingAt(b);
        if (p != null) {
            String kind = p.getString("kind");
            if (b.status.equals("2") && kind.equals("red_packet")) return "2";
            if (b.status.equals("3") && kind.equals("carry")) return "3";
            return "1";
        }
        if (fenceAt(b.lat, b.lng) != null) return "5";
        return nearestFence(b.lat, b.lng) > data.getInt("max_fence_km") * 1000 ? "10" : "7";
    }

    /** carry_fee plus carry_fee_per_km for every started km to the nearest fence. */
    private int carryFee(Bike b) throws JSONException {
        return data.getInt("carry_fee") + data.getInt("carry_fee_per_km") * (int) Math.ceil(nearestFence(b.lat, b.lng) / 1000);
    }

    private String place(Bike b) throws JSONException {
        JSONObject p = parkingAt(b), f = fenceAt(b.lat, b.lng);
        return p != null ? p.getString("description") : f != null ? f.getString("description") : "服务区外";
    }

    private String statusText(String status) throws JSONException {
        switch (status) {
            case "1": return "车辆维护中";
            case "2": return "还到红包停车点可得红包" + data.getInt("red_packet") / 100.0 + "元";
            case "3": return "还到搬运停车点可得红包" + data.getInt("carry_red_packet") / 100.0 + "元";
            case "4": return "车辆在服务区外";
            default: return "正常车辆";
        }
    }

    private JSONObject parkingAt(Bike b) throws JSONException {
        JSONArray all = data.getJSONArray("parking");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (dist(b.lat, b.lng, p.getDouble("lat"), p.getDouble("lng")) <= data.getInt("parking_radius_m")) return p;
        }
        return null;
    }

    private JSONObject fenceAt(double lat, double lng) throws JSONException {
        JSONArray all = data.getJSONArray("fences");
        for (int i = 0; i < all.length(); i++) {
            if (fenceDistance(all.getJSONObject(i), lat, lng) == 0) return all.getJSONObject(i);
        }
        return null;
    }

    private double nearestFence(double lat, double lng) throws JSONException {
        JSONArray all = data.getJSONArray("fences");
        double min = Double.MAX_VALUE;
        for (int i = 0; i < all.length(); i++) min = Math.min(min, fenceDistance(all.getJSONObject(i), lat, lng));
        return min;
    }

    /** 0 inside the fence's polygon, else metres to its nearest edge (local flat projection). */
    private static double fenceDistance(JSONObject fence, double lat, double lng) throws JSONException {
        JSONArray pts = fence.getJSONArray("points");
        int n = pts.length();
        boolean inside = false;
        double min = Double.MAX_VALUE, kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110574;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = (pts.getJSONObject(i).getDouble("lng") - lng) * kx, yi = (pts.getJSONObject(i).getDouble("lat") - lat) * ky;
            double xj = (pts.getJSONObject(j).getDouble("lng") - lng) * kx, yj = (pts.getJSONObject(j).getDouble("lat") - lat) * ky;
            if ((yi > 0) != (yj > 0) && 0 < (xj - xi) * (0 - yi) / (yj - yi) + xi) inside = !inside;
            double dx = xj - xi, dy = yj - yi, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(xi * dx + yi * dy) / len));
            min = Math.min(min, Math.hypot(xi + t * dx, yi + t * dy));
        }
        return inside ? 0 : min;
    }

    private static double dist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- helpers

    private boolean codeMatches(String pn, String type, String vc) {
        String[] s = sms.get(pn);
        if (s == null || !s[1].equals(type) || !s[0].equals(vc)) return false;
        sms.remove(pn);
        return true;
    }

    private void bill(User u, String type, String payType, int amount) throws JSONException {
        u.bills.add(0, new JSONObject().put("bill_time", time(now())).put("bill_type", type)
                .put("pay_type", payType).put("bill_amount", amount));
    }

    private static JSONArray page(List<JSONObject> all, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < all.size() && i < page * size; i++) out.put(all.get(i));
        return out;
    }

    /**
     * Time here is the system clock plus whatever advanceClock has added, so ride minutes, prices
     * and ids can be jumped forward from a test, which a real server's clock would not allow.
     */
    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String newId(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now())) + String.format("%04d", ++seq);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("state", "00");
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return ok().put("data", data);
    }

    private static JSONObject fail(String state, String info) {
        try {
            return new JSONObject().put("state", state).put("state_info", info);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    private static String text(Object[] part) {
        return part == null ? "" : new String((byte[]) part[0], StandardCharsets.UTF_8);
    }

    /** name -> {bytes, content type} of a multipart/form-data body. */
    private static Map<String, Object[]> multipart(String contentType, byte[] body) {
        Map<String, Object[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!bm.find()) return parts;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(part.substring(0, h));
            parts.put(name.group(1), new Object[]{content.getBytes(StandardCharsets.ISO_8859_1),
                    type.find() ? type.group(1) : "application/octet-stream"});
        }
        return parts;
    }
}
