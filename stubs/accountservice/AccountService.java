/*
 * Stand-in for the studio's account service (https://auth-service.example, SusiServer.HOST of the
 * account screens): sign-in and password-reset forms under /sallig, JSON sign-up and newsletter
 * status under /api/rave. Accounts live in memory: an account is made by sign-up and signed in with
 * its email and password; a reset request is kept as a mail sent. Answers are JSON in the shapes
 * the scene pack's susi.model classes read.
 */
package accountservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import stubserver.StubHttpsServer;

public final class AccountService {
    public static final String HOST = "auth-service.example";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static AccountService instance;

    /** One account of the service. */
    public static final class Account {
        public final String email;
        public final String password;
        public final String token = UUID.randomUUID().toString();
        public final String locale;
        public final boolean optIn;

        Account(String email, String password, String locale, boolean optIn) {
            this.email = email;
            this.password = password;
            this.locale = locale;
            this.optIn = optIn;
        }

        /** The account's user name: its email's local part. */
        public String name() {
            return email.substring(0, email.indexOf('@'));
        }
    }

    /** lower-case email -> account */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** emails a password-reset mail went to, in order */
    private final List<String> resetMails = new ArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger signIns = new java.util.concurrent.atomic.AtomicInteger();
    /** hmid -> the last newsletter request for it */
    private final Map<String, JSONObject> newsletter = new ConcurrentHashMap<>();

    public static synchronized AccountService start() {
        if (instance == null) {
            instance = new AccountService();
        }
        StubHttpsServer.get()
            .route(HOST, "/sallig/signin", handler(instance::signIn))
            .route(HOST, "/sallig/forgotpass", handler(instance::forgotPassword))
            .route(HOST, "/api/rave/signup", handler(instance::signUp))
            .route(HOST, "/api/rave/newsletter/status", handler(instance::newsletterStatus));
        return instance;
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.US));
    }

    /** The account a sign-in's token stands for, or null. */
    public Account accountOfToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    /** How many sign-in requests came in. */
    public int signIns() {
        return signIns.get();
    }

    public synchronized List<String> resetMails() {
        return new ArrayList<>(resetMails);
    }

    public JSONObject newsletterRequest(String hmid) {
        return newsletter.get(hmid);
    }

    /** Forgets every account, mail and subscription (between tests). */
    public synchronized void reset() {
        accounts.clear();
        signIns.set(0);
        resetMails.clear();
        newsletter.clear();
    }

    private interface Call {
        JSONObject answer(HttpExchange ex, String body) throws JSONException;
    }

    private static HttpHandler handler(Call call) {
        return ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                StubHttpsServer.respond(ex, 405, "text/plain", "POST only");
                return;
            }
            try {
                StubHttpsServer.respond(ex, 200, "application/json", call.answer(ex, StubHttpsServer.body(ex)).toString());
            } catch (JSONException e) {
                StubHttpsServer.respond(ex, 400, "text/plain", "bad request: " + e.getMessage());
            }
        };
    }

    private static JSONObject message(String msg) throws JSONException {
        return new JSONObject().put("msg", msg);
    }

    private JSONObject signIn(HttpExchange ex, String body) throws JSONException {
        signIns.incrementAndGet();
        Map<String, String> form = StubHttpsServer.form(body);
        if (!"login".equals(form.get("action"))) {
            throw new JSONException("action must be login");
        }
        Account account = account(form.get("email_login"));
        if (account == null) {
            return new JSONObject().put("success", false).put("email_login", message("There is no account for this email address."));
        }
        if (!account.password.equals(form.get("pass"))) {
            return new JSONObject().put("success", false).put("pass", message("The password is incorrect."));
        }
        return new JSONObject().put("success", true).put("usertoken", account.token)
            .put("useremail", account.email).put("username", account.name());
    }

    private JSONObject forgotPassword(HttpExchange ex, String body) throws JSONException {
        Map<String, String> form = StubHttpsServer.form(body);
        if (!"forgot_pass".equals(form.get("action"))) {
            throw new JSONException("action must be forgot_pass");
        }
        Account account = account(form.get("email_forgot"));
        if (account == null) {
            return new JSONObject().put("success", false).put("forgotPassword", message("There is no account for this email address."));
        }
        synchronized (this) {
            resetMails.add(account.email);
        }
        return new JSONObject().put("success", true);
    }

    private synchronized JSONObject signUp(HttpExchange ex, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        String email = request.optString("email", "");
        String password = request.optString("pass", "");
        if (!EMAIL.matcher(email).matches()) {
            return error("The email address is not valid.", "1");
        }
        if (password.length() < 5 || password.length() > 12) {
            return error("The password must have 5 to 12 characters.", "2");
        }
        if (account(email) != null) {
            return error("An account with this email address already exists.", "3");
        }
        accounts.put(email.toLowerCase(Locale.US),
            new Account(email, password, request.optString("locale"), "yes".equals(request.optString("optIn"))));
        return new JSONObject().put("success", true);
    }

    private static JSONObject error(String message, String code) throws JSONException {
        return new JSONObject().put("success", false).put("errors", new JSONObject().put("message", message).put("code", code));
    }

    private JSONObject newsletterStatus(HttpExchange ex, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        String hmid = request.getString("hmid");
        request.getBoolean("subscribe");
        newsletter.put(hmid, request);
        return new JSONObject().put("success", true);
    }
}
