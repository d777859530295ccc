// Stand-in for the SoloPin server that the app calls through WSClient (shared/backend.md): every call the
// app makes, answered from in-memory state (accounts, codes, tokens, sessions, cards, balances and
// transactions) and the plain data set in BackendData. Codes go to the console, as an SMS would deliver
// them. Runs inside the tests (startShared) and on its own (main).
package com.caltenix.solopin.backend;

import com.caltenix.solopin.android.BuildConfig;
import com.caltenix.solopin.backend.BackendData.Carrier;
import com.caltenix.solopin.backend.BackendData.Plan;
import com.caltenix.solopin.backend.BackendData.RateCountry;
import com.caltenix.solopin.backend.BackendData.TopupCountry;
import com.caltenix.solopin.backend.BackendData.Zone;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BackendServer implements HttpHandler {
    public static final int PORT = 18089;
    private static final String SHARED_KEY = BackendServer.class.getName() + ".shared";
    private static final int STATUS_COMPLETED = 3, STATUS_VOIDED = 4;
    private static BackendServer shared;

    private final HttpServer server;
    // the instance started by another class loader of this JVM (Robolectric sandboxes), if any
    private final Object running;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> registrations = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> loginTokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int lastInvoiceId = 1000;

    private static final class Account {
        String phone, firstname = "", lastname = "", email = "";
        int timezoneId, balance;
        Date lastPing;
        final Map<String, JSONObject> cards = new LinkedHashMap<>();
        final List<Tx> balanceTx = new ArrayList<>(), serviceTx = new ArrayList<>();
    }

    private static final class Tx {
        JSONObject json;
        Plan plan;
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final String[] details;

        Fail(int status, String code, String msg, String... details) {
            super(msg);
            this.status = status;
            this.code = code;
            this.details = details;
        }
    }

    public BackendServer(int port) throws IOException {
        running = null;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    private BackendServer(Object running) {
        this.running = running;
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new BackendServer(port);
        System.out.println("backend stand-in listening on http://localhost:" + port);
    }

    /** Starts the stand-in once per JVM on localhost:18089 (its threads are daemons) and returns it. */
    public static synchronized BackendServer startShared() throws Exception {
        if (shared == null) {
            synchronized (System.getProperties()) {
                Object other = System.getProperties().get(SHARED_KEY);
                if (other != null) {
                    shared = new BackendServer(other);
                } else {
                    final BackendServer[] started = new BackendServer[1];
                    final Exception[] error = new Exception[1];
                    // threads inherit the daemon flag, so the server's dispatcher is a daemon too
                    Thread starter = new Thread(new Runnable() {
                        public void run() {
                            try {
                                started[0] = new BackendServer(PORT);
                            } catch (Exception e) {
                                error[0] = e;
                            }
                        }
                    });
                    starter.setDaemon(true);
                    starter.start();
                    starter.join();
                    if (error[0] != null) throw error[0];
                    shared = started[0];
                    System.getProperties().put(SHARED_KEY, shared);
                }
            }
        }
        return shared;
    }

    /** The last code made for a phone number (the SMS the user would read), or null. */
    public String lastCode(String phone) throws Exception {
        if (running != null) return (String) running.getClass().getMethod("lastCode", String.class).invoke(running, phone);
        synchronized (this) {
            return codes.get(digits(phone));
        }
    }

    /** Adds whole dollars to an account's balance, as a payment made elsewhere would. */
    public void credit(String phone, int amount) throws Exception {
        if (running != null) {
            running.getClass().getMethod("credit", String.class, int.class).invoke(running, phone, amount);
            return;
        }
        synchronized (this) {
            Account a = accounts.get(digits(phone));
            if (a == null) throw new IllegalArgumentException("no account for " + phone);
            a.balance += amount;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            try {
                String uri = ex.getRequestURI().toString();
                int q = uri.indexOf('?');
                String path = URLDecoder.decode(q < 0 ? uri : uri.substring(0, q), "UTF-8")
                        .replaceAll("/+", "/").replaceAll("^/|/$", "");
                JSONObject in = readBody(ex.getRequestBody());
                if (q >= 0) {
                    for (String pair : uri.substring(q + 1).split("&")) {
                        if (pair.isEmpty()) continue;
                        int e = pair.indexOf('=');
                        String key = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
                        if (!in.has(key)) in.put(key, e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
                    }
                }
                Headers h = ex.getRequestHeaders();
                if (!("Bearer " + BuildConfig.UDR_WS_API_KEY).equals(h.getFirst("Authorization")))
                    throw new Fail(401, "401", "Not authorized", "The API key is missing or wrong");
                synchronized (this) {
                    reply = route(ex.getRequestMethod().toUpperCase(Locale.US), path, in, h);
                }
            } catch (Fail f) {
                status = f.status;
                JSONArray err = new JSONArray();
                for (String d : f.details) err.put(new JSONObject().put("msg", d));
                reply = new JSONObject().put("msg", f.getMessage()).put("err", err).put("code", f.code);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                reply = new JSONObject().put("msg", "Server error")
                        .put("err", new JSONArray().put(new JSONObject().put("msg", String.valueOf(e))))
                        .put("code", "500");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject readBody(InputStream body) throws IOException, JSONException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = body.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        String text = buf.toString("UTF-8").trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "400", "Invalid request", "The body is not a JSON object");
        }
    }

    private JSONObject route(String method, String path, JSONObject in, Headers h) throws JSONException {
        String call = method + " " + path;
        switch (call) {
            case "POST user/register": return register(in);
            case "POST user/code/resend": return sendCode(registration(in), false);
            case "POST user/code/call": return sendCode(registration(in), true);
            case "POST user/code/verify": return verify(in);
            case "POST login/token": return login(in);
        }
        Account a = accounts.get(sessions.get(h.getFirst("xrqt-session")));
        // 403, not 401: for a 401 the JVM's HttpURLConnection keeps no body of a request that sent one, so the code is lost
        if (a == null) throw new Fail(403, "4004", "Your session has expired", "Sign in again");
        switch (call) {
            case "GET profile": return ok("Profile of " + a.phone, profile(a));
            case "GET profile/need_update": return ok("Profile status", new JSONObject().put("need_update", needsUpdate(a)));
            case "GET profile/ping":
                a.lastPing = new Date();
                return ok("Seen at " + date(a.lastPing), new JSONObject().put("last_ping", date(a.lastPing)));
            case "PUT user": return editUser(a, in);
            case "GET user/timezone": return timezones();
            case "GET call/rate": return callRate(in);
            case "GET call/origin/info": return originInfo(in);
            case "GET call/token": return callToken(a, in);
            case "GET placcount/countries": return rateCountries();
            case "GET placcount/rates": return rates(in);
            case "GET placcount/balance/payment_method": return paymentMethods();
            case "GET payment/provider/card/verify": return verifyCard(in);
            case "POST payment/provider/card": return addCard(a, in);
            case "GET placcount/balance/plan": return balancePlans(in);
            case "GET placcount/balance/calculate": return calculate(plan(BackendData.balancePlan(num(in, "product_plan_id"))));
            case "POST placcount/balance/buy": return buyBalance(a, in);
            case "GET placcount/balance/transaction": return transactions(a.balanceTx);
            case "GET product/provider/api/topup/countries": return topupCountries();
            case "GET product/provider/api/topup/products":
                return products(BackendData.topupCountry(num(in, "provider_country_id")), in);
            case "GET product/provider/api/localtopup/products":
                return products(num(in, "provider_country_id") == BackendData.NATIONAL.countryCode ? BackendData.NATIONAL : null, in);
            case "GET service/calculate": return calculate(plan(BackendData.servicePlan(num(in, "product_plan_id"))));
            case "POST service/buy": return buyService(a, in);
            case "GET service/transaction": return transactions(a.serviceTx);
        }
        if (method.equals("GET") && path.matches("payment/provider/api/\\d+/GetCustomerCreditCards")) return cards(a);
        if (method.equals("POST") && path.matches("payment/provider/api/\\d+/DeletePaymentProfile")) return deleteCard(a, in);
        if (method.equals("GET") && path.matches("payment/provider/api/\\d+/GetAllCountries")) return billingCountries();
        if (method.equals("GET") && path.matches("payment/provider/api/\\d+/GetAllStates")) return billingStates(in);
        if (method.equals("GET") && path.matches("product/provider/api/\\d+/topup/carriers"))
            return carriers(BackendData.topupCountry(num(in, "countryid")));
        if (method.equals("GET") && path.matches("product/provider/api/\\d+/localtopup/carriers"))
            return carriers(BackendData.NATIONAL);
        if (method.equals("POST") && path.startsWith("placcount/balance/anulate/"))
            return anulate(a, path.substring("placcount/balance/anulate/".length()));
        throw new Fail(404, "404", "Not found", call + " is not a call of this server");
    }

    // sign-in

    private JSONObject register(JSONObject in) throws JSONException {
        String phone = digits(str(in, "account_number"));
        if (phone.isEmpty()) throw new Fail(400, "400", "The phone number is required", "Enter your phone number");
        String token = newToken();
        registrations.put(token, phone);
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        System.out.println("[SMS to +" + phone + "] Your SoloPin code is " + codes.get(phone));
        return ok("We sent a code to +" + phone, new JSONObject().put("token", token).put("account_number", phone));
    }

    private String registration(JSONObject in) {
        String phone = registrations.get(str(in, "token"));
        if (phone == null) throw new Fail(404, "404", "Registration not found", "Register your phone number again");
        return phone;
    }

    private JSONObject sendCode(String phone, boolean byCall) throws JSONException {
        if (byCall) {
            System.out.println("[call to +" + phone + "] Reading out the code " + codes.get(phone));
            return ok("We are calling +" + phone + " to read out your code", null);
        }
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        System.out.println("[SMS to +" + phone + "] Your SoloPin code is " + codes.get(phone));
        return ok("We sent a new code to +" + phone, null);
    }

    private JSONObject verify(JSONObject in) throws JSONException {
        String phone = registration(in);
        if (!str(in, "code").equals(codes.get(phone)))
            throw new Fail(400, "400", "The code is not valid", "It does not match the last code sent to +" + phone);
        registrations.remove(str(in, "token"));
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account();
            a.phone = phone;
            Zone home = BackendData.zoneOf(phone);
            a.timezoneId = home != null ? home.country.timezoneId : 1;
            accounts.put(phone, a);
        }
        String loginToken = newToken();
        loginTokens.put(loginToken, phone);
        return ok("+" + phone + " is confirmed", new JSONObject().put("login_token", loginToken).put("username", phone));
    }

    private JSONObject login(JSONObject in) throws JSONException {
        String phone = loginTokens.get(str(in, "token"));
        if (phone == null) throw new Fail(403, "4026", "Your session is not valid", "Register your phone number again");
        String key = newToken();
        sessions.put(key, phone);
        return ok("Welcome", new JSONObject().put("session_key", key).put("username", phone));
    }

    // profile

    private JSONObject profile(Account a) throws JSONException {
        return new JSONObject().put("username", a.phone)
                .put("firstname", orNull(a.firstname)).put("lastname", orNull(a.lastname)).put("email", orNull(a.email))
                .put("timezone_id", a.timezoneId)
                .put("placcount_info", new JSONObject().put("balance", a.balance));
    }

    private static boolean needsUpdate(Account a) {
        return a.firstname.isEmpty() || a.lastname.isEmpty() || a.email.isEmpty();
    }

    private JSONObject editUser(Account a, JSONObject in) throws JSONException {
        List<String> errors = new ArrayList<>();
        String email = in.has("email") ? str(in, "email") : a.email;
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("The e-mail address is not valid");
        int timezoneId = in.has("timezone_id") ? num(in, "timezone_id") : a.timezoneId;
        if (BackendData.timezone(timezoneId) == null) errors.add("The time zone is not known");
        if (!errors.isEmpty()) throw new Fail(400, "400", "The profile was not saved", errors.toArray(new String[0]));
        if (in.has("firstname")) a.firstname = str(in, "firstname");
        if (in.has("lastname")) a.lastname = str(in, "lastname");
        a.email = email;
        a.timezoneId = timezoneId;
        return ok("The profile was saved", profile(a));
    }

    private JSONObject timezones() throws JSONException {
        JSONArray res = new JSONArray();
        for (String[] t : BackendData.TIMEZONES)
            res.put(new JSONObject().put("timezone_id", Integer.parseInt(t[0])).put("name", t[1]).put("utc_offset", t[2]));
        return ok(res.length() + " time zones", res);
    }

    // calls

    private static Zone zone(JSONObject in) {
        String number = digits(str(in, "phone_number"));
        Zone z = BackendData.zoneOf(number);
        if (z == null) throw new Fail(404, "404", "No rate for this number", "+" + number + " is not in a country we call");
        return z;
    }

    private JSONObject callRate(JSONObject in) throws JSONException {
        Zone z = zone(in);
        return ok(z.name, new JSONObject().put("country", new JSONObject().put("iso2", z.country.iso2).put("name", z.country.name))
                .put("zone", new JSONObject().put("zone_name", z.name)).put("rate", z.rate));
    }

    private JSONObject originInfo(JSONObject in) throws JSONException {
        RateCountry c = zone(in).country;
        return ok(c.name, new JSONObject()
                .put("country", new JSONObject().put("country_iso2", c.iso2).put("name", c.name))
                .put("timezone", new JSONObject().put("time_zone_id", c.timeZone))
                .put("weather", new JSONObject()));
    }

    private JSONObject callToken(Account a, JSONObject in) throws JSONException {
        Zone z = zone(in);
        if (a.balance <= 0) throw new Fail(402, "402", "Your balance is empty", "Add funds to call " + z.country.name);
        Zone home = BackendData.zoneOf(a.phone);
        String did = (home != null ? home.country : BackendData.RATE_COUNTRIES.get(0)).accessNumber;
        return ok("Call +" + did + " to reach " + z.name, new JSONObject().put("ivr_token", newToken())
                .put("did_to_call", did).put("did_to_call_rfc3966", "tel:+" + did).put("rate", z.rate));
    }

    private JSONObject rateCountries() throws JSONException {
        JSONArray res = new JSONArray();
        for (RateCountry c : BackendData.RATE_COUNTRIES)
            res.put(new JSONObject().put("country_iso2", c.iso2).put("country_name", c.name));
        return ok(res.length() + " countries", res);
    }

    private JSONObject rates(JSONObject in) throws JSONException {
        String iso2 = str(in, "country");
        boolean withZone = str(in, "include_zone").matches("1|true");
        JSONArray res = new JSONArray();
        for (RateCountry c : BackendData.RATE_COUNTRIES) {
            if (!c.iso2.equalsIgnoreCase(iso2)) continue;
            for (Zone z : c.zones) {
                JSONObject rate = new JSONObject().put("country_iso2", c.iso2).put("rate", z.rate);
                if (withZone) rate.put("zone", new JSONObject().put("zone_name", z.name));
                res.put(rate);
            }
        }
        return ok(res.length() + " rates", res);
    }

    // cards

    private JSONObject paymentMethods() throws JSONException {
        JSONArray res = new JSONArray();
        for (String[] m : BackendData.PAYMENT_METHODS)
            res.put(new JSONObject().put("payment_source_id", Integer.parseInt(m[0])).put("name", m[1]));
        return ok(res.length() + " payment methods", res);
    }

    private static JSONObject provider(String key, JSONArray data) throws JSONException {
        return new JSONObject().put("res_provider", new JSONObject().put("approved", 1).put(key, data));
    }

    private JSONObject cards(Account a) throws JSONException {
        return ok(a.cards.size() + " cards", provider("data", new JSONArray(a.cards.values())));
    }

    private JSONObject verifyCard(JSONObject in) throws JSONException {
        int type = BackendData.cardType(digits(str(in, "card_number")));
        if (type == 0) throw new Fail(400, "400", "Unknown card", "The card number is not of a card type we take");
        return ok(BackendData.CARD_TYPES[type], new JSONObject().put("code", type).put("name", BackendData.CARD_TYPES[type]));
    }

    private JSONObject addCard(Account a, JSONObject in) throws JSONException {
        String number = digits(str(in, "cardfullnumber"));
        int type = num(in, "cardtypeid");
        if (number.length() < 12 || BackendData.cardType(number) != type)
            throw new Fail(400, "400", "The card was not added", "The card number does not match the card type");
        int month = num(in, "cardexpirationmonth"), year = num(in, "cardexpirationyear");
        if (year < 100) year += 2000;
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
            throw new Fail(400, "400", "The card was not added", "The card has expired");
        String last4 = number.substring(number.length() - 4);
        a.cards.put(last4, new JSONObject().put("card_number", last4).put("id_card_type", type)
                .put("card_type", BackendData.CARD_TYPES[type]));
        return ok("The " + BackendData.CARD_TYPES[type] + " ending in " + last4 + " was added", a.cards.get(last4));
    }

    private JSONObject deleteCard(Account a, JSONObject in) throws JSONException {
        JSONObject card = a.cards.get(str(in, "cardnumberlfd"));
        if (card == null || card.getInt("id_card_type") != num(in, "cardtypeid"))
            throw new Fail(404, "404", "Card not found", "No card ending in " + str(in, "cardnumberlfd"));
        a.cards.remove(str(in, "cardnumberlfd"));
        return ok("The card ending in " + str(in, "cardnumberlfd") + " was removed", null);
    }

    private JSONObject billingCountries() throws JSONException {
        JSONArray data = new JSONArray();
        for (String[] c : BackendData.BILLING_COUNTRIES) data.put(new JSONObject().put("code", c[0]).put("name", c[1]));
        return ok(data.length() + " countries", provider("data", data));
    }

    private JSONObject billingStates(JSONObject in) throws JSONException {
        JSONArray data = new JSONArray();
        for (String[] c : BackendData.BILLING_COUNTRIES)
            if (c[0].equalsIgnoreCase(str(in, "countrycode")))
                for (int i = 2; i < c.length; i += 2) data.put(new JSONObject().put("code", c[i]).put("name", c[i + 1]));
        return ok(data.length() + " states", provider("data", data));
    }

    /** The user's card named in pay_provider_data, or null when it names none. */
    private static JSONObject payingCard(Account a, JSONObject in) throws JSONException {
        Object data = in.opt("pay_provider_data");
        JSONObject pay = data instanceof JSONObject ? (JSONObject) data
                : data instanceof String && !((String) data).isEmpty() ? new JSONObject((String) data) : new JSONObject();
        String last4 = str(pay, "cardnumberlfd");
        if (last4.isEmpty()) return null;
        JSONObject card = a.cards.get(last4);
        if (card == null || card.getInt("id_card_type") != num(pay, "cardtypeid"))
            throw new Fail(400, "400", "The payment was refused", "The card ending in " + last4 + " is not one of yours");
        return card;
    }

    // balance and services

    private JSONObject balancePlans(JSONObject in) throws JSONException {
        int source = num(in, "payment_source_id");
        JSONArray res = new JSONArray();
        for (Plan p : BackendData.BALANCE_PLANS) if (takes(p, source)) res.put(planJson(p));
        return ok(res.length() + " amounts", res);
    }

    private JSONObject products(TopupCountry country, JSONObject in) throws JSONException {
        Carrier carrier = BackendData.carrier(country, num(in, "provider_carrier_id"));
        if (carrier == null) throw new Fail(404, "404", "No plans found", "The country or the carrier is not known");
        int source = num(in, "payment_source_id");
        JSONArray res = new JSONArray();
        for (Plan p : carrier.plans) if (takes(p, source)) res.put(planJson(p));
        return ok(res.length() + " plans of " + carrier.name, res);
    }

    private static boolean takes(Plan p, int source) {
        for (int s : p.sources) if (s == source) return true;
        return false;
    }

    private static JSONObject planJson(Plan p) throws JSONException {
        return new JSONObject().put("product_plan_id", p.id).put("amount", p.amount).put("description", p.description);
    }

    private static Plan plan(Plan p) {
        if (p == null) throw new Fail(404, "404", "Plan not found", "Choose one of the amounts offered");
        return p;
    }

    private JSONObject calculate(Plan p) throws JSONException {
        return ok("Invoice for " + p.description, planJson(p).put("fee", p.fee).put("total", p.amount + p.fee));
    }

    private JSONObject buyBalance(Account a, JSONObject in) throws JSONException {
        Plan p = plan(BackendData.balancePlan(num(in, "product_plan_id")));
        JSONObject card = payingCard(a, in);
        if (card == null) throw new Fail(400, "400", "The payment was refused", "Choose a card to pay with");
        a.balance += p.amount;
        Tx tx = keep(a.balanceTx, p, card, null);
        return ok(String.format("$%d were added to your balance, which is now $%d (receipt %d)",
                p.amount, a.balance, tx.json.getInt("invoice_id")), tx.json);
    }

    private JSONObject buyService(Account a, JSONObject in) throws JSONException {
        Plan p = plan(BackendData.servicePlan(num(in, "product_plan_id")));
        String number = digits(str(in, "account_number"));
        if (number.isEmpty()) throw new Fail(400, "400", "The phone number is required", "Enter the phone number to top up");
        JSONObject card = payingCard(a, in);
        int total = p.amount + p.fee;
        if (card == null && a.balance < total)
            throw new Fail(400, "400", "The payment was refused", String.format("Your balance of $%d does not cover $%d", a.balance, total));
        if (card == null) a.balance -= total;
        JSONObject result = new JSONObject().put("countryname", p.carrier.country.name)
                .put("carriername", p.carrier.name).put("account_number", number);
        Tx tx = keep(a.serviceTx, p, card, new JSONObject().put("response",
                new JSONObject().put("response", new JSONObject().put("result", result))).toString());
        return ok(String.format("$%d of %s were sent to %s (receipt %d)", p.amount, p.carrier.name, number,
                tx.json.getInt("invoice_id")), tx.json);
    }

    private Tx keep(List<Tx> list, Plan p, JSONObject card, String providerInfo) throws JSONException {
        Tx tx = new Tx();
        tx.plan = p;
        int id = ++lastInvoiceId;
        String reference = card != null ? String.format("AUTH%06d", random.nextInt(1000000)) : "BAL" + id;
        JSONObject source = new JSONObject().put("payment_source_id", card != null ? BackendData.SOURCE_CARD : BackendData.SOURCE_BALANCE)
                .put("name", BackendData.PAYMENT_METHODS[card != null ? 0 : 1][1]);
        JSONObject invoice = new JSONObject().put("invoice_id", id)
                .put("invoice_payments", new JSONArray().put(new JSONObject().put("payment_source", source)
                        .put("payment_provider_reference", reference).put("amount", p.amount + p.fee)));
        setStatus(invoice, STATUS_COMPLETED);
        String[] products = {null, "Balance", null, "Top-up", "National recharge"};
        tx.json = new JSONObject().put("invoice_id", id).put("total", p.amount + p.fee).put("date_created", date(new Date()))
                .put("invoice", invoice)
                .put("product_plan", planJson(p).put("product", new JSONObject().put("product_id", p.productId)
                        .put("name", products[p.productId]).put("voidable", p.productId == BackendData.PRODUCT_BALANCE ? 1 : 0)));
        if (providerInfo != null) tx.json.put("provider_aditional_info", providerInfo);
        list.add(0, tx);
        return tx;
    }

    private static void setStatus(JSONObject invoice, int status) throws JSONException {
        invoice.put("invoice_status_id", status).put("invoice_status",
                new JSONObject().put("invoice_status_id", status).put("name", status == STATUS_COMPLETED ? "Completed" : "Voided"));
    }

    private JSONObject transactions(List<Tx> list) throws JSONException {
        JSONArray res = new JSONArray();
        for (Tx tx : list) res.put(tx.json);
        return ok(res.length() + " transactions", res);
    }

    private JSONObject anulate(Account a, String invoiceId) throws JSONException {
        List<Tx> all = new ArrayList<>(a.balanceTx);
        all.addAll(a.serviceTx);
        for (Tx tx : all) {
            if (!String.valueOf(tx.json.getInt("invoice_id")).equals(invoiceId)) continue;
            JSONObject invoice = tx.json.getJSONObject("invoice");
            if (invoice.getInt("invoice_status_id") != STATUS_COMPLETED
                    || tx.json.getJSONObject("product_plan").getJSONObject("product").getInt("voidable") != 1)
                throw new Fail(400, "400", "This transaction cannot be voided", "Only completed balance payments can be voided");
            if (a.balance < tx.plan.amount)
                throw new Fail(400, "400", "This transaction cannot be voided", "Its funds have already been spent");
            a.balance -= tx.plan.amount;
            setStatus(invoice, STATUS_VOIDED);
            return ok(String.format("Receipt %s was voided; your balance is now $%d", invoiceId, a.balance), tx.json);
        }
        throw new Fail(404, "404", "Transaction not found", "No receipt " + invoiceId + " in your account");
    }

    private JSONObject topupCountries() throws JSONException {
        JSONArray res = new JSONArray();
        for (TopupCountry c : BackendData.TOPUP_COUNTRIES)
            res.put(new JSONObject().put("country_iso2", c.iso2).put("country_code", c.countryCode)
                    .put("name", c.name).put("udr_country_id", c.udrCountryId));
        return ok(res.length() + " countries", res);
    }

    private JSONObject carriers(TopupCountry country) throws JSONException {
        if (country == null) throw new Fail(404, "404", "Country not found", "Choose one of the countries offered");
        JSONArray result = new JSONArray();
        for (Carrier r : country.carriers) result.put(new JSONObject().put("id", r.id).put("name", r.name));
        return ok(result.length() + " carriers in " + country.name, provider("result", result));
    }

    // helpers

    private static JSONObject ok(String msg, Object res) throws JSONException {
        return new JSONObject().put("msg", msg).put("res", res == null ? new JSONObject() : res);
    }

    private static String str(JSONObject in, String key) {
        Object value = in.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString().trim();
    }

    private static int num(JSONObject in, String key) {
        try {
            return Integer.parseInt(str(in, key));
        } catch (NumberFormatException e) {
            throw new Fail(400, "400", "Invalid request", key + " must be a whole number");
        }
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private static Object orNull(String text) {
        return text.isEmpty() ? JSONObject.NULL : text;
    }

    private static String date(Date date) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(date);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
