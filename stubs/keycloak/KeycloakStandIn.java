/*
 * Keycloak stand-in: a plain replacement for the Keycloak sign-in server, so that the oauth2
 * library, its example application and its tests run on one machine. It is not Keycloak and
 * rebuilds none of it: it serves one realm read from a small properties file and answers only
 * what the library, the Keycloak adapter and the admin client call.
 *
 *   GET  /realms/{realm}/.well-known/openid-configuration      discovery document
 *   GET  /realms/{realm}/protocol/openid-connect/certs         signing key
 *   POST /realms/{realm}/protocol/openid-connect/token         password grant: RS256 JWT
 *   GET  /admin/realms/{realm}/roles/{role}                    one realm role, 404 when missing
 *   POST /admin/realms/{realm}/roles                           creates a realm role
 *   GET  /admin/realms/{realm}/roles/{role}/composites         a role's composites
 *   POST /admin/realms/{realm}/roles/{role}/composites         adds composites to a role
 *   GET  /admin/realms/{realm}/users/{id}/role-mappings/realm  a user's realm roles
 *
 * Roles live in memory. Admin calls need a token of a user holding the realm-admin role. A token
 * carries the user's realm roles with their composites, as Keycloak puts them.
 * JDK only; start it with: java stubs/keycloak/KeycloakStandIn.java [port] [realm file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeycloakStandIn {

    /**
     * The key id and key pair are made anew at each start, so tokens from an earlier run fail
     * verification; Keycloak keeps realm keys across restarts.
     */
    private static final String KEY_ID = UUID.randomUUID().toString();
    private static final long TOKEN_LIFESPAN_SECONDS = 300;
    /**
     * Checked here as a realm role, whereas in Keycloak realm-admin is a client role of the
     * realm-management client.
     */
    private static final String ADMIN_ROLE = "realm-admin";
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern DESCRIPTION = Pattern.compile("\"description\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final String realm;
    private final KeyPair keyPair;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Role> roles = new LinkedHashMap<>();

    static final class User {
        String id;
        String username;
        String password;
        List<String> roles = new ArrayList<>();
        String uorg;
    }

    static final class Role {
        String name;
        String description;
        Set<String> composites = new LinkedHashSet<>();

        Role(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Reads realm=NAME, roles=a,b and user.USERNAME=ID|PASSWORD|ROLE1,ROLE2|UORG lines.
     */
    KeycloakStandIn(Properties realmFile) throws GeneralSecurityException {
        realm = realmFile.getProperty("realm");
        for (String role : split(realmFile.getProperty("roles", ""))) {
            roles.put(role, new Role(role, null));
        }
        for (String property : realmFile.stringPropertyNames()) {
            if (!property.startsWith("user.")) {
                continue;
            }
            String[] fields = realmFile.getProperty(property).split("\\|", -1);
            User user = new User();
            user.username = property.substring("user.".length());
            user.id = fields[0];
            user.password = fields[1];
            user.roles = split(fields[2]);
            user.uorg = fields.length > 3 && !fields[3].isEmpty() ? fields[3] : null;
            for (String role : user.roles) {
                roles.putIfAbsent(role, new Role(role, null));
            }
            users.put(user.username, user);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8180");
        Properties realmFile = new Properties();
        try (Reader reader = new FileReader(args.length > 1 ? args[1] : "stubs/keycloak/realm.properties", StandardCharsets.UTF_8)) {
            realmFile.load(reader);
        }
        KeycloakStandIn standIn = new KeycloakStandIn(realmFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Keycloak stand-in serving realm " + standIn.realm + " on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String realmPath = "/realms/" + realm + "/";
            String adminPath = "/admin/realms/" + realm + "/";
            if (path.equals(realmPath + ".well-known/openid-configuration")) {
                send(exchange, 200, discovery(issuer(exchange)));
            } else if (path.equals(realmPath + "protocol/openid-connect/certs")) {
                send(exchange, 200, keys());
            } else if (path.equals(realmPath + "protocol/openid-connect/token") && method.equals("POST")) {
                token(exchange);
            } else if (path.startsWith(adminPath)) {
                if (!isAdmin(exchange)) {
                    // A missing or invalid token and a valid token without the role both get 401
                    // here; Keycloak answers 403 when the token is valid but lacks the rights.
                    send(exchange, 401, "{\"error\":\"HTTP 401 Unauthorized\"}");
                } else {
                    admin(exchange, method, path.substring(adminPath.length()).split("/"));
                }
            } else {
                send(exchange, 404, "{\"error\":\"Not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private void admin(HttpExchange exchange, String method, String[] parts) throws IOException {
        if (parts[0].equals("roles") && parts.length == 1 && method.equals("POST")) {
            String body = body(exchange);
            String name = first(NAME, body);
            if (roles.containsKey(name)) {
                send(exchange, 409, "{\"errorMessage\":\"Role with name " + name + " already exists\"}");
            } else {
                roles.put(name, new Role(name, first(DESCRIPTION, body)));
                // The role id in the Location header is the role name; Keycloak gives roles
                // generated UUID ids and puts that id in the header.
                exchange.getResponseHeaders().add("Location", "/admin/realms/" + realm + "/roles-by-id/" + name);
                send(exchange, 201, null);
            }
        } else if (parts[0].equals("roles") && parts.length >= 2 && roles.containsKey(parts[1])) {
            Role role = roles.get(parts[1]);
            if (parts.length == 2 && method.equals("GET")) {
                send(exchange, 200, representation(role));
            } else if (parts.length == 3 && parts[2].equals("composites") && method.equals("GET")) {
                send(exchange, 200, representations(role.composites));
            } else if (parts.length == 3 && parts[2].equals("composites") && method.equals("POST")) {
                Matcher matcher = NAME.matcher(body(exchange));
                while (matcher.find()) {
                    // Composites are matched by name and unknown names are skipped silently;
                    // Keycloak looks composites up by id and answers 404 for one it cannot find.
                    if (roles.containsKey(unescape(matcher.group(1)))) {
                        role.composites.add(unescape(matcher.group(1)));
                    }
                }
                send(exchange, 204, null);
            } else {
                send(exchange, 405, "{\"error\":\"Method not allowed\"}");
            }
        } else if (parts[0].equals("users") && parts.length == 4 && parts[2].equals("role-mappings") && parts[3].equals("realm")) {
            User user = users.values().stream().filter(u -> u.id.equals(parts[1])).findFirst().orElse(null);
            if (user == null) {
                send(exchange, 404, "{\"error\":\"User not found\"}");
            } else {
                send(exchange, 200, representations(user.roles));
            }
        } else {
            send(exchange, 404, "{\"error\":\"Could not find role\"}");
        }
    }

    private void token(HttpExchange exchange) throws IOException, GeneralSecurityException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body(exchange).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        // Only the password grant is served, and client_id and any client secret go unchecked;
        // Keycloak also serves grants such as authorization_code, client_credentials and
        // refresh_token, and it authenticates the client.
        if (!"password".equals(form.get("grant_type"))) {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Only the password grant is served\"}");
            return;
        }
        User user = users.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            send(exchange, 401, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid user credentials\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String payload = "{\"exp\":" + (now + TOKEN_LIFESPAN_SECONDS) + ",\"iat\":" + now
                + ",\"jti\":" + quote(UUID.randomUUID().toString())
                + ",\"iss\":" + quote(issuer(exchange))
                + ",\"sub\":" + quote(user.id)
                + ",\"typ\":\"Bearer\",\"azp\":" + quote(form.get("client_id"))
                + ",\"preferred_username\":" + quote(user.username)
                + ",\"realm_access\":{\"roles\":" + quoteAll(effectiveRoles(user)) + "}"
                + (user.uorg != null ? ",\"uorg\":" + quote(user.uorg) : "") + "}";
        // No refresh token is returned and refresh_expires_in is fixed at 0, whereas Keycloak's
        // password grant also issues a refresh token.
        send(exchange, 200, "{\"access_token\":" + quote(sign(payload)) + ",\"expires_in\":" + TOKEN_LIFESPAN_SECONDS
                + ",\"refresh_expires_in\":0,\"token_type\":\"Bearer\",\"not-before-policy\":0,\"scope\":\"profile\"}");
    }

    private String sign(String payload) throws GeneralSecurityException {
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":" + quote(KEY_ID) + "}";
        String signed = base64(header.getBytes(StandardCharsets.UTF_8)) + "." + base64(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + base64(signature.sign());
    }

    /**
     * True when the bearer token was signed here, has not expired and belongs to a user who holds
     * the realm-admin role.
     */
    private boolean isAdmin(HttpExchange exchange) throws GeneralSecurityException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] jwt = authorization.substring("Bearer ".length()).split("\\.");
        if (jwt.length != 3) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keyPair.getPublic());
        signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
            return false;
        }
        String payload = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
        long exp = Long.parseLong(first(Pattern.compile("\"exp\":(\\d+)"), payload));
        String sub = first(Pattern.compile("\"sub\":\"([^\"]*)\""), payload);
        return exp > System.currentTimeMillis() / 1000 && users.values().stream()
                .anyMatch(user -> user.id.equals(sub) && effectiveRoles(user).contains(ADMIN_ROLE));
    }

    /**
     * The user's realm roles and, recursively, their composites.
     */
    private Set<String> effectiveRoles(User user) {
        Set<String> effective = new LinkedHashSet<>();
        List<String> pending = new ArrayList<>(user.roles);
        while (!pending.isEmpty()) {
            String name = pending.remove(0);
            if (effective.add(name) && roles.containsKey(name)) {
                pending.addAll(roles.get(name).composites);
            }
        }
        return effective;
    }

    /**
     * Lists auth and logout endpoints that this stub does not serve (they answer 404), and far
     * fewer fields than Keycloak's discovery document.
     */
    private String discovery(String issuer) {
        String endpoints = issuer + "/protocol/openid-connect/";
        return "{\"issuer\":" + quote(issuer)
                + ",\"authorization_endpoint\":" + quote(endpoints + "auth")
                + ",\"token_endpoint\":" + quote(endpoints + "token")
                + ",\"jwks_uri\":" + quote(endpoints + "certs")
                + ",\"end_session_endpoint\":" + quote(endpoints + "logout")
                + ",\"grant_types_supported\":[\"password\"]"
                + ",\"id_token_signing_alg_values_supported\":[\"RS256\"]}";
    }

    private String keys() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "{\"keys\":[{\"kid\":" + quote(KEY_ID) + ",\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\""
                + ",\"n\":" + quote(base64(unsigned(key.getModulus())))
                + ",\"e\":" + quote(base64(unsigned(key.getPublicExponent()))) + "}]}";
    }

    private String representation(Role role) {
        return "{\"id\":" + quote(role.name) + ",\"name\":" + quote(role.name)
                + ",\"description\":" + quote(role.description)
                + ",\"composite\":" + !role.composites.isEmpty()
                + ",\"clientRole\":false,\"containerId\":" + quote(realm) + "}";
    }

    private String representations(Iterable<String> names) {
        List<String> items = new ArrayList<>();
        for (String name : names) {
            items.add(representation(roles.get(name)));
        }
        return "[" + String.join(",", items) + "]";
    }

    private String issuer(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/realms/" + realm;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String quoteAll(Iterable<String> texts) {
        List<String> items = new ArrayList<>();
        for (String text : texts) {
            items.add(quote(text));
        }
        return "[" + String.join(",", items) + "]";
    }

    private static String unescape(String text) {
        return text.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Big-endian bytes without the sign byte that BigInteger adds.
     */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0 && bytes.length > 1) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }
}
