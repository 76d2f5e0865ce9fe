import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account server (a sign-in service that can't be had here) that
 * QikuLoginClient and QikuLoginClientService call. In memory: members, guests and the last
 * validation code sent to each e-mail, which it "mails" by printing it. Every answer is HTTP 200
 * with JSON carrying one of QikuLoginConst's result codes.
 *
 * Start: java stubs/AccountServer.java PORT, then point the SDK at it with
 * -Dqikulogin.rootUrl=http://127.0.0.1:PORT/api
 */
public class AccountServer {
    // QikuLoginConst's codes; this file runs on its own, so it can't import them.
    static final int INPUT_ERROR = -1;
    static final int EMAIL_EXIST = 1001;
    static final int EMAIL_NOT_EXIST = 1002;
    static final int SET_ACCOUNT_SUCCESS = 1003;
    static final int FORGET_PASSWORD_INIT = 1004;
    static final int CORRECT_VALIDATE_CODE = 1005;
    static final int NEW_VALIDATE_CODE = 1006;
    static final int LOGIN_SUCCESS = 1007;
    static final int LOGIN_ERROR = 1008;
    static final int GUEST_NOT_EXIST = 1009;
    static final int EXIST_NICKNAME = 1010;

    /** The salt exactly as the client writes it into set_new_password's signature. */
    static final String SIGN_SALT = "<SIGN_SALT>";

    static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    static class Account {
        String userId, email, nickname, password, temporaryUID, recoveryCode;
    }

    /** A result code with its text, and the account it concerns where there is one. */
    static class Result {
        final int code;
        final String text;
        final Account account;

        Result(int code, String text, Account account) {
            this.code = code;
            this.text = text;
            this.account = account;
        }
    }

    /** The paths whose client reads a UserAccount; every other path answers a Message. */
    static final Set<String> ACCOUNT_PATHS = Set.of("login", "guestLogin", "addTemporaryAccount", "add",
            "set_new_password", "upgrade/add");

    private final Map<String, Account> members = new HashMap<>();
    private final Map<String, Account> guests = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> validated = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId = 10000;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        AccountServer accounts = new AccountServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", accounts::handle);
        server.start();
        System.out.println("Account server stand-in on http://127.0.0.1:" + port + "/api");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String response;
        String[] parts = {""};
        try {
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf("/account/");
            Map<String, String> params = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            String body = readAll(exchange.getRequestBody());
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
                Matcher m = JSON_FIELD.matcher(body);
                while (m.find()) {
                    params.put(m.group(1), unescape(m.group(2)));
                }
            } else {
                readForm(body, params);
            }
            if (at >= 0) {
                parts = path.substring(at + "/account/".length()).split("/", -1);
            }
            Result result;
            synchronized (this) {
                result = route(parts, params);
            }
            response = answer(parts, result);
        } catch (RuntimeException e) {
            response = answer(parts, result(INPUT_ERROR, String.valueOf(e.getMessage())));
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The result in the shape that the path's client reads: a UserAccount or a Message. */
    private static String answer(String[] parts, Result result) {
        boolean accountShape = ACCOUNT_PATHS.contains(parts[0])
                || (parts.length > 1 && ACCOUNT_PATHS.contains(parts[0] + "/" + parts[1]));
        return accountShape ? account(result) : message(result);
    }

    private Result route(String[] p, Map<String, String> q) {
        switch (p[0]) {
            case "login":
                return login(q.get("email"), q.get("password"));
            case "guestLogin":
                return guestLogin(p[1], p[2]);
            case "addTemporaryAccount":
                return addTemporaryAccount();
            case "check_email":
                return checkEmail(q.get("email"));
            case "isExistEmail":
                return checkEmail(p[1]);
            case "forget_password_init":
            case "forgetPasswordInit":
                return forgetPasswordInit(q.get("email"));
            case "is_validate_code":
                return isValidateCode(q.get("email"), q.get("validateCode"));
            case "isValidateCode":
                return isValidateCode(p[1], p[2]);
            case "add":
                return add(q.get("email"), q.get("nickname"), q.get("password"));
            case "set_new_password":
                if (!md5(q.get("email") + q.get("password") + q.get("time") + SIGN_SALT).equals(q.get("sign"))) {
                    return result(INPUT_ERROR, "sign error");
                }
                return setNewPassword(q.get("email"), q.get("password"));
            case "setNewPassword":
                return setNewPassword(q.get("email"), q.get("password"));
            case "upgrade":
                return upgrade(p, q);
            default:
                return result(INPUT_ERROR, "unknown path");
        }
    }

    private Result upgrade(String[] p, Map<String, String> q) {
        switch (p[1]) {
            case "send_validate_code":
                return sendValidateCode(q.get("email"), q.get("temporaryUID"), q.get("recoveryCode"));
            case "sendValidateCode":
                return sendValidateCode(p[2], p[3], p[4]);
            case "isValidateCode":
                if (guest(p[4], p[5]) == null) {
                    return result(GUEST_NOT_EXIST, "guest not exist");
                }
                return isValidateCode(p[2], p[3]);
            case "add":
                return upgradeGuest(q);
            default:
                return result(INPUT_ERROR, "unknown path");
        }
    }

    private Result login(String email, String password) {
        Account account = members.get(email);
        if (account == null) {
            return result(EMAIL_NOT_EXIST, "email not exist");
        }
        if (!account.password.equals(password)) {
            return result(LOGIN_ERROR, "wrong password");
        }
        return new Result(LOGIN_SUCCESS, "login success", account);
    }

    private Result guestLogin(String uid, String recoveryCode) {
        Account guest = guest(uid, recoveryCode);
        return guest == null ? result(GUEST_NOT_EXIST, "guest not exist") : new Result(LOGIN_SUCCESS, "login success", guest);
    }

    private Result addTemporaryAccount() {
        Account guest = new Account();
        guest.userId = String.valueOf(++lastUserId);
        do {
            guest.temporaryUID = digits(8);
        } while (guests.containsKey(guest.temporaryUID));
        guest.recoveryCode = Long.toString(Math.abs(random.nextLong()), 36);
        guest.nickname = "guest" + guest.temporaryUID;
        guests.put(guest.temporaryUID, guest);
        return new Result(LOGIN_SUCCESS, "guest created", guest);
    }

    private Result checkEmail(String email) {
        if (!isEmail(email)) {
            return result(INPUT_ERROR, "email format error");
        }
        return members.containsKey(email) ? result(EMAIL_EXIST, "email exist") : result(EMAIL_NOT_EXIST, "email not exist");
    }

    private Result forgetPasswordInit(String email) {
        if (!members.containsKey(email)) {
            return result(EMAIL_NOT_EXIST, "email not exist");
        }
        mailCode(email);
        return result(FORGET_PASSWORD_INIT, "validate code sent");
    }

    private Result sendValidateCode(String email, String temporaryUID, String recoveryCode) {
        if (!isEmail(email)) {
            return result(INPUT_ERROR, "email format error");
        }
        if (members.containsKey(email)) {
            return result(EMAIL_EXIST, "email exist");
        }
        if (guest(temporaryUID, recoveryCode) == null) {
            return result(GUEST_NOT_EXIST, "guest not exist");
        }
        mailCode(email);
        return result(NEW_VALIDATE_CODE, "validate code sent");
    }

    private Result isValidateCode(String email, String code) {
        if (email == null || code == null || !code.equals(codes.get(email))) {
            return result(INPUT_ERROR, "validate code error");
        }
        codes.remove(email);
        validated.add(email);
        return result(CORRECT_VALIDATE_CODE, "validate code correct");
    }

    private Result add(String email, String nickname, String password) {
        if (!isEmail(email) || isBlank(nickname) || isBlank(password)) {
            return result(INPUT_ERROR, "email, nickname and password are needed");
        }
        if (members.containsKey(email)) {
            return result(EMAIL_EXIST, "email exist");
        }
        if (nicknameTaken(nickname)) {
            return result(EXIST_NICKNAME, "nickname exist");
        }
        Account account = new Account();
        account.userId = String.valueOf(++lastUserId);
        account.email = email;
        account.nickname = nickname;
        account.password = password;
        members.put(email, account);
        return new Result(SET_ACCOUNT_SUCCESS, "account created", account);
    }

    private Result upgradeGuest(Map<String, String> q) {
        String email = q.get("email");
        if (!isEmail(email) || isBlank(q.get("nickname")) || isBlank(q.get("password"))) {
            return result(INPUT_ERROR, "email, nickname and password are needed");
        }
        Account guest = guest(q.get("temporaryUID"), q.get("recoveryCode"));
        if (guest == null) {
            return result(GUEST_NOT_EXIST, "guest not exist");
        }
        if (members.containsKey(email)) {
            return result(EMAIL_EXIST, "email exist");
        }
        if (!validated.contains(email)) {
            return result(INPUT_ERROR, "email not validated");
        }
        if (!q.get("nickname").equals(guest.nickname) && nicknameTaken(q.get("nickname"))) {
            return result(EXIST_NICKNAME, "nickname exist");
        }
        validated.remove(email);
        guests.remove(guest.temporaryUID);
        guest.email = email;
        guest.nickname = q.get("nickname");
        guest.password = q.get("password");
        members.put(email, guest);
        return new Result(SET_ACCOUNT_SUCCESS, "account upgraded", guest);
    }

    private Result setNewPassword(String email, String password) {
        Account account = members.get(email);
        if (account == null) {
            return result(EMAIL_NOT_EXIST, "email not exist");
        }
        if (isBlank(password)) {
            return result(INPUT_ERROR, "password is needed");
        }
        account.password = password;
        return new Result(SET_ACCOUNT_SUCCESS, "password set", account);
    }

    private Account guest(String temporaryUID, String recoveryCode) {
        Account guest = temporaryUID == null ? null : guests.get(temporaryUID);
        return guest != null && guest.recoveryCode.equals(recoveryCode) ? guest : null;
    }

    private boolean nicknameTaken(String nickname) {
        for (Map<String, Account> accounts : List.of(members, guests)) {
            for (Account account : accounts.values()) {
                if (nickname.equals(account.nickname)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void mailCode(String email) {
        String code = digits(6);
        codes.put(email, code);
        validated.remove(email);
        System.out.println("mail to " + email + ": validation code " + code);
    }

    private String digits(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Result result(int code, String text) {
        return new Result(code, text, null);
    }

    private static String message(Result r) {
        return "{\"code\":" + r.code + ",\"message\":" + quote(r.text) + "}";
    }

    private static String account(Result r) {
        Account a = r.account == null ? new Account() : r.account;
        StringBuilder json = new StringBuilder("{");
        String[][] fields = {{"userId", a.userId}, {"email", a.email}, {"nickname", a.nickname},
                {"temporaryUID", a.temporaryUID}, {"recoveryCode", a.recoveryCode}};
        for (String[] field : fields) {
            if (field[1] != null) {
                json.append(quote(field[0])).append(':').append(quote(field[1])).append(',');
            }
        }
        return json.append("\"message\":").append(message(r)).append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < 0x20) {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
