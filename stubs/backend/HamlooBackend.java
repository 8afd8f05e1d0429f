// Stands for every outside server the app calls: the Hamloo REST backend (samplecorp.example,
// with its bank gateway page), its image host (app.example), its shop host for invoices
// (shop.example), Google's Distance Matrix API (maps.googleapis.com) and the Cedar Maps geocoder
// (api.cedarmaps.com). One HTTPS server on port 443 of this machine (system property
// backend.address, 127.0.0.1 by default; the hosts file maps the names there) keeps all state in memory; the public
// methods stand for the other parties (the SMS line, the courier app, the bank, the push host).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HamlooBackend implements HttpHandler {
    private static final String API = "/api/v1.1/";
    private static final String GEOCODE = "/v1/geocode/cedarmaps.streets/";
    private static final String BANK = "/bank/pay/";
    /** The version the app reports to system-status (SplashActivity compares it). */
    private static final int APP_VERSION = 57;
    private static final int REFERRAL_BONUS = 5000;
    private static final double CLOSE_DRIVERS_KM = 5;
    /** Labels of the order statuses, as the app shows them (AppUtils.getStatusText). */
    private static final Map<Integer, String> STATUS_TITLES = new HashMap<>();

    static {
        STATUS_TITLES.put(-1, "لغو شده");
        STATUS_TITLES.put(1, "در انتظار پیک");
        STATUS_TITLES.put(2, "قبول توسط پیک");
        STATUS_TITLES.put(3, "پیک در مبدا");
        STATUS_TITLES.put(4, "دریافت بسته توسط پیک");
        STATUS_TITLES.put(5, "پیک در راه مقصد");
        STATUS_TITLES.put(6, "پیک در مقصد");
        STATUS_TITLES.put(7, "تحویل بسته");
        STATUS_TITLES.put(8, "انجام شده");
    }

    private static HamlooBackend instance;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private static final class User {
        int id, credit, referralIncome;
        String uid, firstName, lastName, mobile, email, password, referralCode, referredBy, activationCode, avatarType;
        boolean verified;
        byte[] avatar;
    }

    private static final class Courier {
        String uid, firstName, lastName, mobile, plate;
        double lat, lng;
        Order order;
    }

    private static final class Order {
        int id, cost, status, rate = -1;
        String uid, paymentType, payer, note, rateNotes, createdAt, finishedAt, sign, img;
        User user;
        double distance;
        JsonObject origin, payment;
        JsonArray destinations = new JsonArray();
        boolean paid;
        Courier courier;
        List<JsonObject> history = new ArrayList<>();
    }

    private static final class Payment {
        int id, amount;
        User user;
        boolean paid, credited;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final List<JsonObject> addresses = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<JsonObject> transactions = new ArrayList<>();
    private final Map<Integer, Payment> payments = new HashMap<>();
    private final List<Courier> couriers = new ArrayList<>();
    private boolean forceUpdate;
    private int forceUpdateVersion;
    private int nextId;
    private Runnable stop;

    private HamlooBackend() {
        reset();
    }

    // ---- Java API (tests and the start command) ----

    /**
     * Starts the server, HTTPS on port 443 of backend.address. Robolectric loads this class once
     * per sandbox: the port goes to the sandbox that asked last, and the server it stops is named
     * by the JVM-wide property "backend.stop".
     */
    public static synchronized HamlooBackend start() {
        Object running = System.getProperties().get("backend.stop");
        if (instance == null || running != instance.stop) {
            HamlooBackend backend = new HamlooBackend();
            try {
                if (running instanceof Runnable) {
                    ((Runnable) running).run();
                }
                backend.listen();
                System.getProperties().put("backend.stop", backend.stop);
            } catch (IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException("backend stand-in could not start", e);
            }
            instance = backend;
        }
        return instance;
    }

    private static String address() {
        return System.getProperty("backend.address", "127.0.0.1");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in listening on https://" + address() + ":443");
        Thread.currentThread().join();
    }

    /** Drops all state back to the seed: no users, orders or payments; the seed couriers. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        devices.clear();
        addresses.clear();
        orders.clear();
        transactions.clear();
        payments.clear();
        couriers.clear();
        forceUpdate = false;
        forceUpdateVersion = 0;
        nextId = 1000;
        seedCourier("رضا", "احمدی", "09120000001", "12ب345-11", 35.7000, 51.4000);
        seedCourier("علی", "محمدی", "09120000002", "23ج456-22", 35.7150, 51.4200);
        seedCourier("حسین", "کریمی", "09120000003", "34د567-33", 35.7580, 51.4100);
        seedCourier("مهدی", "رضایی", "09120000004", "45س678-44", 35.6900, 51.3900);
        seedCourier("امیر", "حسینی", "09120000005", "56ص789-55", 35.8000, 51.4300);
    }

    /** The SMS stand-in: the activation code last texted to this mobile, or null. */
    public synchronized String activationCode(String mobile) {
        User user = findUser(mobile);
        return user == null ? null : user.activationCode;
    }

    /** Makes a verified account and returns a bearer token for it. */
    public synchronized String createVerifiedUser(String firstName, String lastName, String mobile, String email, String password) {
        if (findUser(mobile) != null || findUser(email) != null) {
            throw new IllegalArgumentException("mobile or email already taken");
        }
        User user = newUser(firstName, lastName, mobile, email, password);
        user.verified = true;
        return newToken(user);
    }

    /** The courier app accepting a waiting order (status 1 -> 2); the courier is found by mobile or added. */
    public synchronized void courierAccept(String orderUid, String firstName, String lastName, String mobile, String plate, double lat, double lng) {
        Order order = order(orderUid);
        if (order.status != 1) {
            throw new IllegalStateException("order " + orderUid + " is not waiting for a courier (status " + order.status + ")");
        }
        Courier courier = courier(mobile);
        if (courier == null) {
            courier = new Courier();
            courier.uid = newUid();
            courier.mobile = mobile;
            couriers.add(courier);
        } else if (courier.order != null) {
            throw new IllegalStateException("courier " + mobile + " is busy with order " + courier.order.uid);
        }
        courier.firstName = firstName;
        courier.lastName = lastName;
        courier.plate = plate;
        courier.lat = lat;
        courier.lng = lng;
        courier.order = order;
        order.courier = courier;
        setStatus(order, 2, firstName + " " + lastName);
    }

    /**
     * The courier app moving its order forward: 3 at origin, 4 parcel picked up, 5 on the way,
     * 6 at destination, 7 delivered, 8 done (a cash order counts as paid then).
     */
    public synchronized void courierSetStatus(String orderUid, int status) {
        Order order = order(orderUid);
        if (order.courier == null || order.status < 2 || status <= order.status || status > 8) {
            throw new IllegalStateException("order " + orderUid + " cannot go from status " + order.status + " to " + status);
        }
        double[] at = status == 3 || status == 4 ? location(order.origin) : status == 6 || status == 7
                ? location(order.destinations.get(order.destinations.size() - 1).getAsJsonObject()) : null;
        if (at != null) {
            order.courier.lat = at[0];
            order.courier.lng = at[1];
        }
        if (status == 7) {
            order.sign = "sign-" + order.uid + ".png";
            order.img = "parcel-" + order.uid + ".png";
        }
        setStatus(order, status, null);
        if (status == 8) {
            order.finishedAt = now();
            order.courier.order = null;
            if (!order.paid) {
                order.paid = true;
                order.payment = payment(order, "cash", 0);
            }
        }
    }

    /**
     * The push host: the additional data of the push sent for the order's current status (a
     * NotifOrderBean); on delivery (7) it names the signature and parcel photos the courier took.
     */
    public synchronized String push(String orderUid) {
        Order order = order(orderUid);
        Courier courier = order.courier;
        return GSON.toJson(obj("uid", order.uid, "type", "order_status", "status", order.status,
                "driver_name", courier == null ? null : courier.firstName + " " + courier.lastName,
                "avatar_url", courier == null ? null : "https://app.example/api/v1.1/avatar/" + courier.uid,
                "lon", courier == null ? 0 : courier.lng, "lat", courier == null ? 0 : courier.lat,
                "plate", courier == null ? null : courier.plate, "driver_id", couriers.indexOf(courier) + 1, "idx", 0,
                "img", order.img, "sign", order.sign));
    }

    /** The push host's records: the push tokens registered for the user with this mobile. */
    public synchronized List<String> deviceTokens(String mobile) {
        User user = findUser(mobile);
        List<String> list = new ArrayList<>();
        for (JsonObject device : devices.values()) {
            if (user != null && device.get("user_id").getAsInt() == user.id) {
                list.add(str(device, "device_token"));
            }
        }
        return list;
    }

    /** The bank confirming a deposit; the gateway page then credits it once when it is opened. */
    public synchronized void markPaid(String paymentId) {
        Payment payment = payments.get(parseInt(paymentId, -1));
        if (payment == null) {
            throw new IllegalArgumentException("unknown payment " + paymentId);
        }
        payment.paid = true;
    }

    /** Dates an order as placed at the given local time ("yyyy-MM-dd HH:mm:ss"), as one from an earlier day. */
    public synchronized void setPlacedAt(String orderUid, String createdAt) {
        order(orderUid).createdAt = createdAt;
    }

    public synchronized void setForceUpdate(boolean forceUpdate, int version) {
        this.forceUpdate = forceUpdate;
        this.forceUpdateVersion = version;
    }

    // ---- HTTP ----

    private void listen() throws IOException, java.security.GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            return thread;
        }));
        server.start();
        stop = () -> server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException
                | ClassCastException | IndexOutOfBoundsException e) {
            reply = errors(400, "درخواست نامعتبر است");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = errors(500, "خطای داخلی سرور");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String host = hostHeader == null ? "samplecorp.example" : hostHeader.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        if (host.equals("maps.googleapis.com") && path.equals("/maps/api/distancematrix/json")) {
            // The key query parameter is never read here, so a request with no key or a wrong key
            // is answered like any other, unlike Google's Distance Matrix API, which answers a
            // missing or invalid key with the status REQUEST_DENIED.
            return json(200, BackendGeo.distanceMatrix(query.get("origins"), query.get("destinations")));
        }
        if (host.equals("api.cedarmaps.com") && path.startsWith(GEOCODE) && method.equals("GET")) {
            return json(200, BackendGeo.geocode(decode(path.substring(GEOCODE.length())), parseInt(query.get("limit"), 10)));
        }
        if (host.equals("samplecorp.example") && path.startsWith(BANK) && method.equals("GET")) {
            return bankPage(path.substring(BANK.length()));
        }
        if (!path.startsWith(API)) {
            return errors(404, "آدرس درخواست پیدا نشد");
        }
        String route = path.substring(API.length());
        String[] p = route.split("/", -1);
        if (host.equals("samplecorp.example")) {
            switch (method + " " + route) {
                case "POST users/signup":
                    return signup(in(body));
                case "POST users/verify":
                    return verify(in(body));
                case "POST users/resend":
                    return resend(in(body));
                case "POST users/login":
                    return login(in(body));
                case "POST users/reset-password":
                    return resetPassword(in(body));
                case "GET system-status/android/client":
                    return systemStatus();
                default:
                    break;
            }
        }
        if (host.equals("app.example") && p.length == 2 && p[0].equals("avatar") && method.equals("GET")) {
            return courierPhoto(p[1]);
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        User user = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        if (user == null) {
            return errors(401, "لطفا دوباره وارد شوید");
        }
        if (host.equals("app.example") && route.equals("users/avatar") && method.equals("GET")) {
            return user.avatar == null ? errors(404, "تصویری ثبت نشده است") : new Reply(200, user.avatarType, user.avatar);
        }
        if (host.equals("app.example") && p.length == 2 && p[0].equals("image") && method.equals("GET")) {
            return orderPhoto(user, p[1]);
        }
        if (host.equals("shop.example") && p.length == 3 && p[0].equals("orders") && p[1].equals("invoice") && method.equals("GET")) {
            return invoice(user, p[2]);
        }
        if (host.equals("samplecorp.example")) {
            Reply reply = api(user, method, p, exchange, body);
            if (reply != null) {
                return reply;
            }
        }
        return errors(404, "آدرس درخواست پیدا نشد");
    }

    /** The authenticated calls of HamlooApi, by path segments; null when none matches. */
    private Reply api(User user, String method, String[] p, HttpExchange exchange, byte[] body) {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT"), delete = method.equals("DELETE");
        String second = p.length > 1 ? p[1] : null;
        switch (p[0]) {
            case "users":
                if (p.length == 2 && get && second.equals("profile")) {
                    return json(200, userJson(user));
                } else if (p.length == 2 && post && second.equals("avatar")) {
                    return uploadAvatar(user, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (p.length == 2 && get && second.equals("activity")) {
                    return referral(user);
                }
                return null;
            case "devices":
                if (p.length == 1 && post) {
                    JsonObject device = in(body);
                    device.addProperty("device_id", "dev-" + newUid());
                    device.addProperty("user_id", user.id);
                    devices.put(device.get("device_id").getAsString(), device);
                    return json(200, deviceId(device));
                }
                JsonObject device = p.length == 2 ? devices.get(second) : null;
                if (device == null || device.get("user_id").getAsInt() != user.id) {
                    return p.length == 2 && (put || delete) ? errors(404, "دستگاه پیدا نشد") : null;
                } else if (put) {
                    for (Map.Entry<String, JsonElement> entry : in(body).entrySet()) {
                        device.add(entry.getKey(), entry.getValue());
                    }
                    device.addProperty("device_id", second);
                    device.addProperty("user_id", user.id);
                    return json(200, deviceId(device));
                } else if (delete) {
                    devices.remove(second);
                    return json(200, deviceId(device));
                }
                return null;
            case "addresses":
                if (p.length == 1 && get) {
                    JsonArray list = new JsonArray();
                    for (JsonObject address : addresses) {
                        if (address.get("user_id").getAsInt() == user.id) {
                            list.add(address);
                        }
                    }
                    return json(200, list);
                } else if (p.length == 1 && post) {
                    JsonObject address = new JsonObject();
                    address.addProperty("uid", newUid());
                    address.addProperty("user_id", user.id);
                    fillAddress(address, in(body));
                    addresses.add(address);
                    return json(200, address);
                }
                JsonObject address = p.length == 2 ? findAddress(user, second) : null;
                if (p.length == 2 && (put || delete) && address == null) {
                    return errors(404, "آدرس پیدا نشد");
                } else if (p.length == 2 && put) {
                    fillAddress(address, in(body));
                    return json(200, address);
                } else if (p.length == 2 && delete) {
                    addresses.remove(address);
                    return json(200, address);
                }
                return null;
            case "orders":
                return orders(user, p, get, post, put, in(get ? new byte[0] : body));
            case "transactions":
                if (p.length == 1 && get) {
                    JsonArray list = new JsonArray();
                    for (int i = transactions.size() - 1; i >= 0; i--) {
                        if (transactions.get(i).get("user_id").getAsInt() == user.id) {
                            list.add(transactions.get(i));
                        }
                    }
                    return json(200, list);
                } else if (p.length == 2 && get && second.equals("credit")) {
                    return json(200, obj("credit", user.credit));
                } else if (p.length == 2 && post && second.equals("deposit")) {
                    return deposit(user, in(body));
                }
                return null;
            case "close-drivers":
                if (p.length == 3 && get) {
                    double lat = Double.parseDouble(p[1]), lng = Double.parseDouble(p[2]);
                    JsonArray list = new JsonArray();
                    for (Courier courier : couriers) {
                        if (courier.order == null && BackendGeo.km(lat, lng, courier.lat, courier.lng) <= CLOSE_DRIVERS_KM) {
                            JsonArray position = new JsonArray();
                            position.add(courier.lat);
                            position.add(courier.lng);
                            list.add(position);
                        }
                    }
                    return json(200, list);
                }
                return null;
            default:
                return null;
        }
    }

    // ---- users ----

    private Reply signup(JsonObject in) {
        String firstName = str(in, "first_name"), lastName = str(in, "last_name"), mobile = str(in, "mobile");
        String email = str(in, "email"), password = str(in, "password"), referralCode = str(in, "referral_code");
        if (blank(firstName) || blank(lastName) || blank(mobile) || blank(password)) {
            return errors(400, "همه فیلدها را پر کنید");
        }
        List<String> errors = new ArrayList<>();
        if (findUser(mobile) != null) {
            errors.add("این شماره موبایل قبلا ثبت شده است");
        }
        if (findUser(email) != null) {
            errors.add("این ایمیل قبلا ثبت شده است");
        }
        User referrer = null;
        if (!blank(referralCode) && (referrer = referrer(referralCode)) == null) {
            errors.add("کد معرف نامعتبر است");
        }
        if (!errors.isEmpty()) {
            return errors(400, errors.toArray(new String[0]));
        }
        User user = newUser(firstName, lastName, mobile, email, password);
        user.referredBy = referrer == null ? null : referrer.referralCode;
        sendActivationCode(user);
        return message("کد فعال سازی برای شما پیامک شد");
    }

    /** The app sends the typed login (email or mobile) in both fields after a 403 login. */
    private Reply verify(JsonObject in) {
        User user = findUser(str(in, "mobile"), str(in, "email"));
        if (user == null) {
            return errors(404, "کاربر پیدا نشد");
        }
        if (user.activationCode == null || !user.activationCode.equals(str(in, "activation_code"))) {
            return errors(400, "کد فعال سازی اشتباه است");
        }
        user.activationCode = null;
        if (!user.verified) {
            user.verified = true;
            User referrer = referrer(user.referredBy);
            if (referrer != null) {
                referrer.referralIncome += REFERRAL_BONUS;
                transaction(referrer, "wage", REFERRAL_BONUS, 1, null, 0, "هدیه معرفی " + user.firstName + " " + user.lastName);
            }
        }
        return tokenReply(user);
    }

    private Reply resend(JsonObject in) {
        User user = findUser(str(in, "mobile"), str(in, "email"));
        if (user == null) {
            return errors(404, "کاربر پیدا نشد");
        } else if (user.verified) {
            return errors(400, "حساب کاربری قبلا تایید شده است");
        }
        sendActivationCode(user);
        return message("کد فعال سازی دوباره پیامک شد");
    }

    private Reply login(JsonObject in) {
        User user = findUser(str(in, "email"));
        if (user == null || !user.password.equals(str(in, "password"))) {
            return errors(401, "ایمیل، موبایل یا رمز عبور اشتباه است");
        } else if (!user.verified) {
            return errors(403, "حساب کاربری شما هنوز تایید نشده است");
        }
        return tokenReply(user);
    }

    /** Sets a new password, sends it (printed to stdout as the mail it stands for) and ends the sessions. */
    private Reply resetPassword(JsonObject in) {
        User user = findUser(str(in, "email"));
        if (user == null) {
            return errors(404, "کاربر پیدا نشد");
        }
        user.password = String.format(Locale.US, "%08d", random.nextInt(100000000));
        tokens.values().removeIf(owner -> owner == user);
        System.out.println("[mail to " + user.email + "] new Hamloo password: " + user.password);
        return message("رمز عبور جدید به ایمیل شما ارسال شد");
    }

    private Reply uploadAvatar(User user, String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at >= 0) {
            String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end > 0 && part.substring(0, end).contains("name=\"image\"")) {
                    String data = part.substring(end + 4);
                    data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
                    user.avatar = data.getBytes(StandardCharsets.ISO_8859_1);
                    user.avatarType = part.substring(0, end).toLowerCase(Locale.US).contains("image/png") ? "image/png" : "image/jpeg";
                    return message("تصویر پروفایل ذخیره شد");
                }
            }
        }
        return errors(400, "تصویری ارسال نشده است");
    }

    private Reply referral(User user) {
        int total = 0, used = 0;
        for (User other : users) {
            if (user.referralCode.equals(other.referredBy)) {
                total++;
                used += other.verified ? 1 : 0;
            }
        }
        return json(200, obj("referral_code", user.referralCode, "total", total, "used", used, "income", user.referralIncome,
                "message", "با کد معرف " + user.referralCode + " ثبت نام کنید و " + REFERRAL_BONUS + " تومان به دوستتان هدیه دهید."));
    }

    private Reply systemStatus() {
        return json(200, obj("message", forceUpdate ? "نسخه جدید برنامه را نصب کنید" : "",
                "version", forceUpdate ? Math.max(APP_VERSION, forceUpdateVersion + 1) : APP_VERSION, "enabled", true,
                "force_update", forceUpdate, "force_update_version", forceUpdateVersion,
                "redirect", "https://play.google.com/store/apps/details?id=co.zalretra.hamloo"));
    }

    // ---- orders ----

    private Reply orders(User user, String[] p, boolean get, boolean post, boolean put, JsonObject in) {
        String second = p.length > 1 ? p[1] : "";
        if (p.length == 2 && post && second.equals("create")) {
            return createOrder(user, in);
        } else if (p.length == 2 && get && second.equals("mine")) {
            JsonArray list = new JsonArray();
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).user == user) {
                    list.add(orderJson(orders.get(i)));
                }
            }
            return json(200, list);
        } else if (p.length == 2 && post && second.equals("rate")) {
            Order order = findOrder(user, str(in, "order_uid"));
            if (order == null) {
                return errors(404, "سفارش پیدا نشد");
            } else if (order.rate != -1) {
                return errors(403, "به این سفارش قبلا امتیاز داده اید");
            } else if (order.status < 7) {
                // The app asks for the rating as soon as the parcel is delivered (status 7).
                return errors(400, "سفارش هنوز انجام نشده است");
            }
            int rate = in.get("rate").getAsInt();
            if (rate < 1 || rate > 5) {
                return errors(400, "امتیاز باید بین ۱ تا ۵ باشد");
            }
            order.rate = rate;
            order.rateNotes = str(in, "notes");
            return json(200, orderJson(order));
        } else if (p.length == 3 && put && second.equals("cancel")) {
            return cancel(user, p[2]);
        } else if (p.length == 3 && get && second.equals("history")) {
            Order order = findOrder(user, p[2]);
            if (order == null) {
                return errors(404, "سفارش پیدا نشد");
            }
            JsonArray list = new JsonArray();
            for (JsonObject entry : order.history) {
                list.add(entry);
            }
            return json(200, list);
        } else if (get && (p.length == 2 || p.length == 3 && p[2].equals("details"))) {
            Order order = findOrder(user, second);
            if (order == null) {
                return errors(404, "سفارش پیدا نشد");
            } else if (p.length == 3) {
                return json(200, orderJson(order));
            }
            return json(200, obj("status", order.status, "driver", order.courier == null ? null : searchDriver(order.courier)));
        }
        return null;
    }

    /** Prices the route (calculate_only) or places the order, paid from credit for a credit order. */
    private Reply createOrder(User user, JsonObject in) {
        JsonElement originElement = in.get("origin");
        JsonElement destinationsElement = in.get("destinations");
        if (originElement == null || !originElement.isJsonObject() || destinationsElement == null
                || !destinationsElement.isJsonArray() || destinationsElement.getAsJsonArray().size() == 0) {
            return errors(400, "مبدا و مقصد سفارش را انتخاب کنید");
        }
        List<JsonObject> stops = new ArrayList<>();
        stops.add(originElement.getAsJsonObject());
        for (JsonElement destination : destinationsElement.getAsJsonArray()) {
            stops.add(destination.getAsJsonObject());
        }
        List<double[]> points = new ArrayList<>();
        for (JsonObject stop : stops) {
            double[] point = BackendGeo.coordinates(stop);
            if (point == null) {
                return errors(400, "موقعیت مبدا و مقصد روی نقشه مشخص نیست");
            }
            points.add(point);
        }
        double km = BackendGeo.routeKm(points);
        int cost = BackendGeo.price(km);
        double distance = Math.round(km * 100) / 100.0;
        JsonElement calculateOnly = in.get("calculate_only");
        if (calculateOnly != null && !calculateOnly.isJsonNull() && calculateOnly.getAsBoolean()) {
            return json(200, obj("total_cost", cost, "total_distance", distance));
        }

        boolean credit = "credit".equals(str(in, "payment_type"));
        if (credit && user.credit < cost) {
            return errors(400, "اعتبار شما برای پرداخت این سفارش کافی نیست");
        }
        Order order = new Order();
        order.id = nextId++;
        order.uid = newUid();
        order.user = user;
        order.cost = cost;
        order.distance = distance;
        order.paymentType = credit ? "credit" : "cash";
        order.payer = str(in, "payer") == null ? "sender" : str(in, "payer");
        order.note = str(in, "note");
        order.createdAt = now();
        for (int i = 0; i < stops.size(); i++) {
            JsonObject stop = stop(order, stops.get(i), i, points.get(i));
            if (i == 0) {
                order.origin = stop;
            } else {
                order.destinations.add(stop);
            }
        }
        if (credit) {
            JsonObject transaction = transaction(user, "withdraw", cost, -1, order.uid, 0, "پرداخت سفارش " + order.uid);
            order.paid = true;
            order.payment = payment(order, "credit", transaction.get("id").getAsInt());
        }
        orders.add(order);
        setStatus(order, 1, null);
        return json(200, orderJson(order));
    }

    private Reply cancel(User user, String uid) {
        Order order = findOrder(user, uid);
        if (order == null) {
            return errors(404, "سفارش پیدا نشد");
        } else if (order.status == -1 || order.status >= 4) {
            return errors(403, "این سفارش دیگر قابل لغو نیست");
        }
        if (order.courier != null) {
            order.courier.order = null;
        }
        if (order.paid && order.paymentType.equals("credit")) {
            transaction(user, "repair", order.cost, 1, order.uid, 0, "بازگشت مبلغ سفارش لغو شده " + order.uid);
            order.paid = false;
        }
        setStatus(order, -1, null);
        return json(200, orderJson(order));
    }

    private Reply invoice(User user, String uid) {
        Order order = findOrder(user, uid);
        if (order == null) {
            return errors(404, "سفارش پیدا نشد");
        } else if (order.status != 8) {
            return errors(403, "فاکتور پس از انجام سفارش صادر می شود");
        }
        List<String> lines = Arrays.asList(
                "Hamloo invoice",
                "Order: " + order.uid,
                "Placed: " + order.createdAt + "   Finished: " + order.finishedAt,
                "Stops: 1 origin, " + order.destinations.size() + " destination(s)",
                String.format(Locale.US, "Distance: %.2f km", order.distance),
                "Payment: " + order.paymentType + " by " + order.payer + (order.paid ? ", paid" : ", unpaid"),
                "Total: " + order.cost + " tooman");
        return new Reply(200, "application/pdf", BackendMedia.pdf(lines));
    }

    private void setStatus(Order order, int status, String description) {
        order.status = status;
        order.history.add(obj("id", nextId++, "order_status", status, "user_id", order.user.id,
                "related_id", order.courier == null ? 0 : couriers.indexOf(order.courier) + 1, "order_id", order.id, "status", 1,
                "description", description == null ? STATUS_TITLES.get(status) : description, "type", "order_status",
                "created_at", now(), "title", STATUS_TITLES.get(status)));
    }

    /** An OriginBean: the origin (idx 0) or a destination of the order. */
    private JsonObject stop(Order order, JsonObject from, int idx, double[] point) {
        JsonObject stop = obj("province", "تهران", "more", "", "type", idx == 0 ? "origin" : "destination", "status", 0,
                "user_id", order.user.id, "district_id", 0, "created_at", order.createdAt, "location", location(point[0], point[1]),
                "start_datetime", null, "finish_datetime", null, "idx", idx, "order_id", order.id, "address_id", 0,
                "uid", newUid(), "pivot", obj("order_id", order.id, "address_id", 0));
        for (String key : new String[]{"title", "name", "address", "city", "phone", "mobile", "plate", "unit"}) {
            stop.addProperty(key, str(from, key));
        }
        return stop;
    }

    /** An OrderBean. */
    private JsonObject orderJson(Order order) {
        JsonObject driver = order.courier == null ? null : driver(order.courier);
        return obj("id", order.id, "user_id", order.user.id, "notes", order.note, "special_care", 0, "insurance", 0, "express", 0,
                "total_cost", order.cost, "total_distance", order.distance, "gross_worth", 0, "parcel_size_id", 0,
                "parcel_type_id", 0, "promotion_id", 0,
                "payment_id", order.payment == null ? 0 : order.payment.get("transaction_id").getAsInt(),
                "payment_type", order.paymentType, "payer", order.payer, "status", order.status, "created_at", order.createdAt,
                "finished_at", order.finishedAt, "uid", order.uid, "origin", order.origin, "destinations", order.destinations,
                "activeDriver", driver, "heroDriver", driver, "paid", order.paid, "totalDistance", order.distance,
                "rate", order.rate, "payment", order.payment);
    }

    /** A PaymentBean. */
    private JsonObject payment(Order order, String via, int transactionId) {
        return obj("payer", order.payer, "via", via,
                "payment_details", via.equals("credit") ? "پرداخت از اعتبار" : "پرداخت نقدی به پیک", "amount", order.cost,
                "transaction_id", transactionId, "user_id", order.user.id, "support_id", 0, "order_id", order.id, "status", 1,
                "uid", newUid());
    }

    /** A DriverBean. */
    private JsonObject driver(Courier courier) {
        return obj("first_name", courier.firstName, "last_name", courier.lastName, "mobile", courier.mobile, "uid", courier.uid,
                "location", location(courier.lat, courier.lng));
    }

    /** A SearchOrderDriverBean. */
    private JsonObject searchDriver(Courier courier) {
        return obj("lat", String.valueOf(courier.lat), "lon", String.valueOf(courier.lng), "plate", courier.plate,
                "driver_name", courier.firstName + " " + courier.lastName,
                "avatar_url", "https://app.example/api/v1.1/avatar/" + courier.uid, "phone", courier.mobile);
    }

    /** A courier's photo: a plain PNG in a colour drawn from the courier's uid. */
    private Reply courierPhoto(String uid) {
        for (Courier courier : couriers) {
            if (courier.uid.equals(uid)) {
                return new Reply(200, "image/png", BackendMedia.png(64, courier.uid.hashCode() & 0x7f7f7f | 0x404040));
            }
        }
        return errors(404, "تصویری پیدا نشد");
    }

    /** A signature or parcel photo of one of the user's delivered orders: a plain PNG. */
    private Reply orderPhoto(User user, String name) {
        for (Order order : orders) {
            if (order.user == user && (name.equals(order.sign) || name.equals(order.img))) {
                return new Reply(200, "image/png", BackendMedia.png(64, name.equals(order.sign) ? 0x202020 : 0xc08040));
            }
        }
        return errors(404, "تصویری پیدا نشد");
    }

    // ---- wallet ----

    private Reply deposit(User user, JsonObject in) {
        JsonElement amount = in.get("amount");
        if (amount == null || amount.isJsonNull() || amount.getAsInt() <= 0) {
            return errors(400, "مبلغ نامعتبر است");
        }
        Payment payment = new Payment();
        payment.id = nextId++;
        payment.user = user;
        payment.amount = amount.getAsInt();
        payments.put(payment.id, payment);
        return json(200, obj("redirect_url", "https://samplecorp.example" + BANK + payment.id, "payment_id", payment.id));
    }

    /** The bank gateway page: sends the browser back to the app, crediting a paid deposit once. */
    private Reply bankPage(String id) {
        Payment payment = payments.get(parseInt(id, -1));
        if (payment == null) {
            return new Reply(404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p>Unknown payment</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (payment.paid && !payment.credited) {
            payment.credited = true;
            transaction(payment.user, "deposit", payment.amount, 1, null, payment.id, "افزایش اعتبار از درگاه بانک");
        }
        String target = payment.paid ? "hamloo://buysuccessful" : "hamloo://buyfailed";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"><title>Bank gateway</title></head>"
                + "<body><p>Payment " + payment.id + ": " + payment.amount + " tooman, " + (payment.paid ? "paid" : "not paid") + ".</p>"
                + "<a href=\"" + target + "\">" + target + "</a></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Moves the user's credit by sign * amount and records a TransactionBean. */
    private JsonObject transaction(User user, String type, int amount, int sign, String orderUid, int paymentId, String title) {
        user.credit += sign * amount;
        JsonObject transaction = obj("id", nextId++, "user_id", user.id, "support_user_id", 0, "status", 1, "title", title,
                "description", title, "type", type, "created_at", now(), "order_uid", orderUid, "payment_id", paymentId,
                "amount", amount, "credit", user.credit, "sign", sign);
        transactions.add(transaction);
        return transaction;
    }

    // ---- helpers ----

    private User newUser(String firstName, String lastName, String mobile, String email, String password) {
        User user = new User();
        user.id = nextId++;
        user.uid = newUid();
        user.referralCode = "HL" + user.uid.substring(0, 6);
        user.firstName = firstName;
        user.lastName = lastName;
        user.mobile = mobile.trim();
        user.email = email.trim();
        user.password = password;
        users.add(user);
        return user;
    }

    /** The SMS stand-in: the code is printed to stdout. */
    private void sendActivationCode(User user) {
        user.activationCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        System.out.println("[sms to " + user.mobile + "] Hamloo activation code: " + user.activationCode);
    }

    private String newToken(User user) {
        String token = newUid() + newUid() + newUid() + newUid();
        tokens.put(token, user);
        return token;
    }

    private Reply tokenReply(User user) {
        return json(200, obj("token", newToken(user), "user", userJson(user)));
    }

    /** A UserBean. */
    private JsonObject userJson(User user) {
        return obj("uid", user.uid, "first_name", user.firstName, "last_name", user.lastName, "email", user.email,
                "mobile", user.mobile, "credit", user.credit, "referral_code", user.referralCode);
    }

    private JsonObject deviceId(JsonObject device) {
        return obj("device_id", device.get("device_id"));
    }

    /** Fills an AddressBean from the body of addAddress/updateAddress. */
    private void fillAddress(JsonObject address, JsonObject in) {
        for (String key : new String[]{"title", "name", "address", "plate", "unit", "phone", "city"}) {
            address.addProperty(key, str(in, key));
        }
        double lat = in.get("latitude").getAsDouble(), lng = in.get("longitude").getAsDouble();
        for (Map.Entry<String, JsonElement> entry : obj("desc", str(in, "address"), "province", "تهران", "mobile", str(in, "phone"),
                "more", "", "type", "", "status", 1, "district_id", 0, "location", location(lat, lng)).entrySet()) {
            address.add(entry.getKey(), entry.getValue());
        }
    }

    private JsonObject findAddress(User user, String uid) {
        for (JsonObject address : addresses) {
            if (address.get("uid").getAsString().equals(uid) && address.get("user_id").getAsInt() == user.id) {
                return address;
            }
        }
        return null;
    }

    /** The user whose email (any case) or mobile is one of the logins. */
    private User findUser(String... logins) {
        for (String login : logins) {
            for (User user : users) {
                if (!blank(login) && (user.mobile.equals(login.trim()) || user.email.equalsIgnoreCase(login.trim()))) {
                    return user;
                }
            }
        }
        return null;
    }

    private User referrer(String referralCode) {
        for (User user : users) {
            if (referralCode != null && user.referralCode.equalsIgnoreCase(referralCode.trim())) {
                return user;
            }
        }
        return null;
    }

    private Order findOrder(User user, String uid) {
        for (Order order : orders) {
            if (order.uid.equals(uid) && order.user == user) {
                return order;
            }
        }
        return null;
    }

    private Order order(String uid) {
        for (Order order : orders) {
            if (order.uid.equals(uid)) {
                return order;
            }
        }
        throw new IllegalArgumentException("unknown order " + uid);
    }

    private Courier courier(String mobile) {
        for (Courier courier : couriers) {
            if (courier.mobile.equals(mobile)) {
                return courier;
            }
        }
        return null;
    }

    private void seedCourier(String firstName, String lastName, String mobile, String plate, double lat, double lng) {
        Courier courier = new Courier();
        courier.uid = newUid();
        courier.firstName = firstName;
        courier.lastName = lastName;
        courier.mobile = mobile;
        courier.plate = plate;
        courier.lat = lat;
        courier.lng = lng;
        couriers.add(courier);
    }

    private static JsonArray location(double lat, double lng) {
        JsonArray location = new JsonArray();
        location.add(String.valueOf(lat));
        location.add(String.valueOf(lng));
        return location;
    }

    private static double[] location(JsonObject stop) {
        JsonArray location = stop.getAsJsonArray("location");
        return new double[]{Double.parseDouble(location.get(0).getAsString()), Double.parseDouble(location.get(1).getAsString())};
    }

    private String newUid() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            uid.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return uid.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private JsonObject in(byte[] body) {
        JsonElement element = body.length == 0 ? null : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A JSON object from key, value pairs (a JsonElement, or anything Gson writes; null as null). */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The app's error shape: {"errors": [...]}. */
    private Reply errors(int status, String... messages) {
        JsonArray list = new JsonArray();
        for (String message : messages) {
            list.add(message);
        }
        return json(status, obj("errors", list));
    }

    private Reply message(String text) {
        return json(200, obj("message", text));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                query.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
