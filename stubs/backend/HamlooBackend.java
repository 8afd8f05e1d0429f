// Stands for every outside server the app calls: the Hamloo REST backend (samplecorp.example,
// with its bank gateway page), its image host (app.example), its shop host for invoices
// (shop.example), Google's Distance Matrix API (maps.googleapis.com) and the Cedar Maps geocoder
// (api.cedarmaps.com). One HTTPS server on 127.0.0.1:443 keeps all state in memory; the public
// methods stand for the other parties (the SMS line, the courier app, the bank).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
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
        String uid, paymentType, payer, note, rateNotes, createdAt, finishedAt;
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

    private HamlooBackend() {
        reset();
    }

    // ---- Java API (tests and the start command) ----

    /** Starts the server once per class loader, HTTPS on 127.0.0.1:443. */
    public static synchronized HamlooBackend start() {
        if (instance == null) {
            HamlooBackend backend = new HamlooBackend();
            try {
                backend.listen();
            } catch (IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException("backend stand-in could not start", e);
            }
            instance = backend;
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in listening on https://127.0.0.1:443");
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
        double[] at = status <= 4 ? location(order.origin) : status <= 7
                ? location(order.destinations.get(order.destinations.size() - 1).getAsJsonObject()) : null;
        if (at != null) {
            order.courier.lat = at[0];
            order.courier.lng = at[1];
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

    /** The courier app reporting its position; the courier is found by mobile. */
    public synchronized void courierMove(String mobile, double lat, double lng) {
        Courier courier = courier(mobile);
        if (courier == null) {
            throw new IllegalArgumentException("unknown courier " + mobile);
        }
        courier.lat = lat;
        courier.lng = lng;
    }

    /** The bank confirming a deposit; the gateway page then credits it once when it is opened. */
    public synchronized void markPaid(String paymentId) {
        Payment payment = payments.get(parseInt(paymentId, -1));
        if (payment == null) {
            throw new IllegalArgumentException("unknown payment " + paymentId);
        }
        payment.paid = true;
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
        // The JDK's own TLS provider, whatever provider a host (Robolectric: Conscrypt) put first.
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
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
                    JsonObject credit = new JsonObject();
                    credit.addProperty("credit", user.credit);
                    return json(200, credit);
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
        if (blank(firstName) || blank(lastName) || blank(mobile) || blank(email) || blank(password)) {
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
        if (!blank(referralCode)) {
            for (User other : users) {
                if (other.referralCode.equalsIgnoreCase(referralCode.trim())) {
                    referrer = other;
                }
            }
            if (referrer == null) {
                errors.add("کد معرف نامعتبر است");
            }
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
        User user = findUser(str(in, "mobile"));
        if (user == null) {
            user = findUser(str(in, "email"));
        }
        if (user == null) {
            return errors(404, "کاربر پیدا نشد");
        }
        if (user.activationCode == null || !user.activationCode.equals(str(in, "activation_code"))) {
            return errors(400, "کد فعال سازی اشتباه است");
        }
        user.activationCode = null;
        if (!user.verified) {
            user.verified = true;
            User referrer = null;
            for (User other : users) {
                if (other.referralCode.equals(user.referredBy)) {
                    referrer = other;
                }
            }
            if (referrer != null) {
                referrer.referralIncome += REFERRAL_BONUS;
                transaction(referrer, "wage", REFERRAL_BONUS, 1, null, 0, "هدیه معرفی " + user.firstName + " " + user.lastName);
            }
        }
        return tokenReply(user);
    }

    private Reply resend(JsonObject in) {
        User user = findUser(str(in, "mobile"));
        if (user == null) {
            user = findUser(str(in, "email"));
        }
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
        JsonObject info = new JsonObject();
        info.addProperty("referral_code", user.referralCode);
        info.addProperty("total", total);
        info.addProperty("used", used);
        info.addProperty("income", user.referralIncome);
        info.addProperty("message", "با کد معرف " + user.referralCode + " ثبت نام کنید و "
                + REFERRAL_BONUS + " تومان به دوستتان هدیه دهید.");
        return json(200, info);
    }

    private Reply systemStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("message", forceUpdate ? "نسخه جدید برنامه را نصب کنید" : "");
        status.addProperty("version", forceUpdate ? Math.max(APP_VERSION, forceUpdateVersion + 1) : APP_VERSION);
        status.addProperty("enabled", true);
        status.addProperty("force_update", forceUpdate);
        status.addProperty("force_update_version", forceUpdateVersion);
        status.addProperty("redirect", "https://play.google.com/store/apps/details?id=co.zalretra.hamloo");
        return json(200, status);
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
            } else if (order.status != 8) {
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
            JsonObject search = new JsonObject();
            search.addProperty("status", order.status);
            search.add("driver", order.courier == null ? JsonNull.INSTANCE : searchDriver(order.courier));
            return json(200, search);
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
            JsonObject calculation = new JsonObject();
            calculation.addProperty("total_cost", cost);
            calculation.addProperty("total_distance", distance);
            return json(200, calculation);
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
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId++);
        entry.addProperty("order_status", status);
        entry.addProperty("user_id", order.user.id);
        entry.addProperty("related_id", order.courier == null ? 0 : couriers.indexOf(order.courier) + 1);
        entry.addProperty("order_id", order.id);
        entry.addProperty("status", 1);
        entry.addProperty("description", description == null ? STATUS_TITLES.get(status) : description);
        entry.addProperty("type", "order_status");
        entry.addProperty("created_at", now());
        entry.addProperty("title", STATUS_TITLES.get(status));
        order.history.add(entry);
    }

    /** An OriginBean: the origin (idx 0) or a destination of the order. */
    private JsonObject stop(Order order, JsonObject from, int idx, double[] point) {
        JsonObject stop = new JsonObject();
        for (String key : new String[]{"title", "name", "address", "city", "phone", "mobile", "plate", "unit"}) {
            stop.addProperty(key, str(from, key));
        }
        stop.addProperty("province", "تهران");
        stop.addProperty("more", "");
        stop.addProperty("type", idx == 0 ? "origin" : "destination");
        stop.addProperty("status", 0);
        stop.addProperty("user_id", order.user.id);
        stop.addProperty("district_id", 0);
        stop.addProperty("created_at", order.createdAt);
        stop.add("location", location(point[0], point[1]));
        stop.add("start_datetime", JsonNull.INSTANCE);
        stop.add("finish_datetime", JsonNull.INSTANCE);
        stop.addProperty("idx", idx);
        stop.addProperty("order_id", order.id);
        stop.addProperty("address_id", 0);
        stop.addProperty("uid", newUid());
        JsonObject pivot = new JsonObject();
        pivot.addProperty("order_id", order.id);
        pivot.addProperty("address_id", 0);
        stop.add("pivot", pivot);
        return stop;
    }

    /** An OrderBean. */
    private JsonObject orderJson(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("id", order.id);
        json.addProperty("user_id", order.user.id);
        json.addProperty("notes", order.note);
        json.addProperty("special_care", 0);
        json.addProperty("insurance", 0);
        json.addProperty("express", 0);
        json.addProperty("total_cost", order.cost);
        json.addProperty("total_distance", order.distance);
        json.addProperty("gross_worth", 0);
        json.addProperty("parcel_size_id", 0);
        json.addProperty("parcel_type_id", 0);
        json.addProperty("promotion_id", 0);
        json.addProperty("payment_id", order.payment == null ? 0 : order.payment.get("transaction_id").getAsInt());
        json.addProperty("payment_type", order.paymentType);
        json.addProperty("payer", order.payer);
        json.addProperty("status", order.status);
        json.addProperty("created_at", order.createdAt);
        json.addProperty("finished_at", order.finishedAt);
        json.addProperty("uid", order.uid);
        json.add("origin", order.origin);
        json.add("destinations", order.destinations);
        json.add("activeDriver", order.courier == null ? JsonNull.INSTANCE : driver(order.courier));
        json.add("heroDriver", order.courier == null ? JsonNull.INSTANCE : driver(order.courier));
        json.addProperty("paid", order.paid);
        json.addProperty("totalDistance", order.distance);
        json.addProperty("rate", order.rate);
        json.add("payment", order.payment == null ? JsonNull.INSTANCE : order.payment);
        return json;
    }

    /** A PaymentBean. */
    private JsonObject payment(Order order, String via, int transactionId) {
        JsonObject payment = new JsonObject();
        payment.addProperty("payer", order.payer);
        payment.addProperty("via", via);
        payment.addProperty("payment_details", via.equals("credit") ? "پرداخت از اعتبار" : "پرداخت نقدی به پیک");
        payment.addProperty("amount", order.cost);
        payment.addProperty("transaction_id", transactionId);
        payment.addProperty("user_id", order.user.id);
        payment.addProperty("support_id", 0);
        payment.addProperty("order_id", order.id);
        payment.addProperty("status", 1);
        payment.addProperty("uid", newUid());
        return payment;
    }

    /** A DriverBean. */
    private JsonObject driver(Courier courier) {
        JsonObject driver = new JsonObject();
        driver.addProperty("first_name", courier.firstName);
        driver.addProperty("last_name", courier.lastName);
        driver.addProperty("mobile", courier.mobile);
        driver.addProperty("uid", courier.uid);
        driver.add("location", location(courier.lat, courier.lng));
        return driver;
    }

    /** A SearchOrderDriverBean. */
    private JsonObject searchDriver(Courier courier) {
        JsonObject driver = new JsonObject();
        driver.addProperty("lat", String.valueOf(courier.lat));
        driver.addProperty("lon", String.valueOf(courier.lng));
        driver.addProperty("plate", courier.plate);
        driver.addProperty("driver_name", courier.firstName + " " + courier.lastName);
        driver.addProperty("avatar_url", "https://app.example/api/v1.1/avatar/" + courier.uid);
        driver.addProperty("phone", courier.mobile);
        return driver;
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
        JsonObject reply = new JsonObject();
        reply.addProperty("redirect_url", "https://samplecorp.example" + BANK + payment.id);
        reply.addProperty("payment_id", payment.id);
        return json(200, reply);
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
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", nextId++);
        transaction.addProperty("user_id", user.id);
        transaction.addProperty("support_user_id", 0);
        transaction.addProperty("status", 1);
        transaction.addProperty("title", title);
        transaction.addProperty("description", title);
        transaction.addProperty("type", type);
        transaction.addProperty("created_at", now());
        transaction.addProperty("order_uid", orderUid);
        transaction.addProperty("payment_id", paymentId);
        transaction.addProperty("amount", amount);
        transaction.addProperty("credit", user.credit);
        transaction.addProperty("sign", sign);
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
        JsonObject reply = new JsonObject();
        reply.addProperty("token", newToken(user));
        reply.add("user", userJson(user));
        return json(200, reply);
    }

    /** A UserBean. */
    private JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        json.addProperty("first_name", user.firstName);
        json.addProperty("last_name", user.lastName);
        json.addProperty("email", user.email);
        json.addProperty("mobile", user.mobile);
        json.addProperty("credit", user.credit);
        json.addProperty("referral_code", user.referralCode);
        return json;
    }

    private JsonObject deviceId(JsonObject device) {
        JsonObject reply = new JsonObject();
        reply.add("device_id", device.get("device_id"));
        return reply;
    }

    /** Fills an AddressBean from the body of addAddress/updateAddress. */
    private void fillAddress(JsonObject address, JsonObject in) {
        for (String key : new String[]{"title", "name", "address", "plate", "unit", "phone", "city"}) {
            address.addProperty(key, str(in, key));
        }
        double lat = in.get("latitude").getAsDouble(), lng = in.get("longitude").getAsDouble();
        address.addProperty("desc", str(in, "address"));
        address.addProperty("province", "تهران");
        address.addProperty("mobile", str(in, "phone"));
        address.addProperty("more", "");
        address.addProperty("type", "");
        address.addProperty("status", 1);
        address.addProperty("district_id", 0);
        address.add("location", location(lat, lng));
    }

    private JsonObject findAddress(User user, String uid) {
        for (JsonObject address : addresses) {
            if (address.get("uid").getAsString().equals(uid) && address.get("user_id").getAsInt() == user.id) {
                return address;
            }
        }
        return null;
    }

    /** A user by email (any case) or mobile. */
    private User findUser(String login) {
        if (login == null) {
            return null;
        }
        for (User user : users) {
            if (user.mobile.equals(login.trim()) || user.email.equalsIgnoreCase(login.trim())) {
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
        JsonElement element = body.length == 0 ? null : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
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

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The app's error shape: {"errors": [...]}. */
    private Reply errors(int status, String... messages) {
        JsonArray list = new JsonArray();
        for (String message : messages) {
            list.add(message);
        }
        JsonObject body = new JsonObject();
        body.add("errors", list);
        return json(status, body);
    }

    private Reply message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return json(200, body);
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
