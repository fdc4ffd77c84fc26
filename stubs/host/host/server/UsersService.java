// Stand-in for the sign-in service (userManagement.baseURL): registration, login, account and password
// changes, coupons and external (Press-DI) subscriptions, answered as VPUserManager and VPElnefenUserManager
// parse them: HTTP 200 with a JSON body whose "status" is a WebServiceStatusCodeResponse code, and the
// session token in the session_token header. It keeps the users it registered, in memory, and checks their
// passwords and session tokens. A coupon or code it accepts is only recorded: it unlocks no content.
package host.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static host.server.Exchange.utf8;

class UsersService implements Exchange.Handler {

    // status codes of WebServiceStatusCodeResponse
    static final String SUCCESS = "0";
    static final String USERNAME_ALREADY_USED = "101";
    static final String BAD_CREDENTIALS = "102";
    static final String INVALID_SESSION_TOKEN = "105";
    static final String COUPON_EXPIRED = "201";
    static final String COUPON_ALREADY_USED = "202";
    static final String COUPON_NOT_FOUND = "203";
    static final String PRESSDI_CODE_INVALID_PARAMETERS = "301";
    static final String PRESSDI_CODE_ALREADY_USED = "302";
    static final String PRESSDI_CODE_NOT_FOUND = "303";

    /** The coupons the service knows: code to whether it is still valid. */
    static final Map<String, Boolean> COUPONS = Map.of("WELCOME-2024", true, "SPRING-2023", false);
    /** The Press-DI subscriber codes the service knows. */
    static final Set<String> PRESSDI_CODES = Set.of("PD-1001", "PD-1002");

    private static class User {
        final String id;
        final String username;
        String password;
        String privacy;
        String privacy3rd;
        final String sessionToken = UUID.randomUUID().toString();
        /** Coupons and Press-DI codes this user has redeemed. */
        final Set<String> redeemed = new HashSet<>();

        User(String id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    private final Map<String, User> usersByName = new LinkedHashMap<>();
    private final ObjectMapper json = new ObjectMapper();

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!"POST".equals(exchange.method)) {
            exchange.send(405, null, null);
            return;
        }
        String path = exchange.path.substring("/users".length());
        Map<String, String> form = Exchange.parameters(new String(exchange.body, StandardCharsets.UTF_8));
        String token = exchange.header("session_token");
        synchronized (this) {
            switch (path) {
                case "/user/login":
                    login(exchange, form);
                    break;
                case "/user/register":
                    register(exchange, form);
                    break;
                case "/user/edit/password":
                    editPassword(exchange, form);
                    break;
                case "/user/edit/account":
                    editAccount(exchange, form, token);
                    break;
                case "/sendCoupon":
                    sendCoupon(exchange, form, token);
                    break;
                case "/sendExternalSubscription":
                    sendExternalSubscription(exchange, form, token);
                    break;
                default:
                    exchange.send(404, null, null);
            }
        }
    }

    private void login(Exchange exchange, Map<String, String> form) throws IOException {
        User user = usersByName.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            reply(exchange, status(BAD_CREDENTIALS), null);
            return;
        }
        Map<String, String> body = userReply(user);
        body.put("privacy", user.privacy);
        body.put("privacy3rd", user.privacy3rd);
        reply(exchange, body, user.sessionToken);
    }

    private void register(Exchange exchange, Map<String, String> form) throws IOException {
        String username = form.get("username");
        if (usersByName.containsKey(username)) {
            reply(exchange, status(USERNAME_ALREADY_USED), null);
            return;
        }
        User user = new User(String.valueOf(1000 + usersByName.size() + 1), username);
        user.password = form.get("password");
        user.privacy = form.get("privacy");
        user.privacy3rd = form.get("privacy3rd");
        usersByName.put(username, user);
        Map<String, String> body = userReply(user);
        String coupon = form.get("coupon");
        if (coupon != null && !coupon.isEmpty()) {
            body.put("couponStatus", redeemCoupon(user, coupon));
        }
        reply(exchange, body, user.sessionToken);
    }

    private void editPassword(Exchange exchange, Map<String, String> form) throws IOException {
        User user = usersByName.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("old_password"))) {
            reply(exchange, status(BAD_CREDENTIALS), null);
            return;
        }
        user.password = form.get("new_password");
        reply(exchange, status(SUCCESS), null);
    }

    private void editAccount(Exchange exchange, Map<String, String> form, String token) throws IOException {
        User user = authorized(form, token);
        if (user == null) {
            reply(exchange, status(INVALID_SESSION_TOKEN), null);
            return;
        }
        user.privacy = form.get("privacy");
        user.privacy3rd = form.get("privacy3rd");
        Map<String, String> body = status(SUCCESS);
        body.put("privacy", user.privacy);
        body.put("privacy3rd", user.privacy3rd);
        reply(exchange, body, null);
    }

    private void sendCoupon(Exchange exchange, Map<String, String> form, String token) throws IOException {
        User user = authorized(form, token);
        if (user == null) {
            reply(exchange, status(INVALID_SESSION_TOKEN), null);
            return;
        }
        reply(exchange, status(redeemCoupon(user, form.get("coupon"))), null);
    }

    private void sendExternalSubscription(Exchange exchange, Map<String, String> form, String token)
            throws IOException {
        User user = authorized(form, token);
        if (user == null) {
            reply(exchange, status(INVALID_SESSION_TOKEN), null);
            return;
        }
        // The descriptor is the JSON object {"email", "prov", "pressdiCode"}; all three are needed.
        Map<String, Object> descriptor = Collections.emptyMap();
        if (form.get("descriptor") != null) {
            descriptor = json.readValue(form.get("descriptor"), Map.class);
        }
        String code = (String) descriptor.get("pressdiCode");
        String email = (String) descriptor.get("email");
        String prov = (String) descriptor.get("prov");
        if (isEmpty(code) || isEmpty(email) || isEmpty(prov) || isEmpty(form.get("magazine_id"))) {
            reply(exchange, status(PRESSDI_CODE_INVALID_PARAMETERS), null);
        } else if (!PRESSDI_CODES.contains(code)) {
            reply(exchange, status(PRESSDI_CODE_NOT_FOUND), null);
        } else if (!user.redeemed.add(code)) {
            reply(exchange, status(PRESSDI_CODE_ALREADY_USED), null);
        } else {
            reply(exchange, status(SUCCESS), null);
        }
    }

    /** The user named by user_id, if the session token is the one it got at login; null otherwise. */
    private User authorized(Map<String, String> form, String token) {
        for (User user : usersByName.values()) {
            if (user.id.equals(form.get("user_id"))) {
                return user.sessionToken.equals(token) ? user : null;
            }
        }
        return null;
    }

    private String redeemCoupon(User user, String coupon) {
        Boolean valid = coupon == null ? null : COUPONS.get(coupon);
        if (valid == null) {
            return COUPON_NOT_FOUND;
        }
        if (!valid) {
            return COUPON_EXPIRED;
        }
        return user.redeemed.add(coupon) ? SUCCESS : COUPON_ALREADY_USED;
    }

    private static Map<String, String> status(String code) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("status", code);
        return body;
    }

    /** VPElnefenUserManager reads the user id under "id". */
    private static Map<String, String> userReply(User user) {
        Map<String, String> body = status(SUCCESS);
        body.put("id", user.id);
        body.put("username", user.username);
        return body;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void reply(Exchange exchange, Map<String, String> body, String sessionToken) throws IOException {
        Map<String, String> headers = sessionToken == null ? null : Map.of("session_token", sessionToken);
        exchange.send(200, "application/json", utf8(json.writeValueAsString(body)), headers);
    }
}
