/*
 * Runs the example application on a random port against a live Keycloak realm and checks over HTTP
 * that tokens are required, that open paths stay open, that authorities merge token roles with
 * service roles, and that secured actions were synced into the realm. Requests go through get,
 * with a bearer token from token; realm state is read through the admin resource from roles. Two
 * tests start a second application with start, on its own port and arguments, and close it when
 * done.
 */
package ma.co.omnidata.framework.oauth2.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.NotFoundException;

import ma.co.omnidata.framework.oauth2.IGrantedAuthoritiesService;
import ma.co.omnidata.framework.oauth2.KeycloakSecurityConfiguration;

import org.junit.jupiter.api.Test;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.RolesResource;
import org.keycloak.representations.idm.RoleRepresentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example application against the Keycloak stand-in (scripts/start-services.sh keycloak). Its
 * realm (stubs/keycloak/realm.properties): amina holds profile-default and auditor and has uorg
 * ORG1; youssef holds no role and no uorg.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT,
        classes = { ExampleApplication.class, KeycloakSecurityTest.AuthoritiesController.class, KeycloakSecurityTest.ReviewerService.class })
class KeycloakSecurityTest {

    // Both realm coordinates come from the application's own properties, so the tests log in to
    // the same server and realm that the application checks tokens against.
    @Value("${keycloak.auth-server-url}")
    private String authServerUrl;
    @Value("${keycloak.realm}")
    private String realm;
    @LocalServerPort
    private int port;
    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Answers the authorities of the caller, who must hold the role reviewer.
     */
    @RestController
    static class AuthoritiesController {
        @PreAuthorize("hasRole('reviewer')")
        @GetMapping("/test/authorities")
        public List<String> authorities() {
            // Sorted so the test can compare the whole list as one exact string, whatever order
            // the authorities arrive in.
            return SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                    .map(GrantedAuthority::getAuthority).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The application's own roles: amina is a reviewer.
     */
    static class ReviewerService {
        @Bean
        IGrantedAuthoritiesService grantedAuthoritiesService() {
            // Every other login gets an empty set, so only its token roles count.
            return login -> login.equals("amina") ? Collections.singleton("reviewer") : Collections.emptySet();
        }
    }

    private String token(String username) {
        // Uses the password grant on the example-app client, with a password derived from the
        // login; a new admin client object is built on every call.
        return Keycloak.getInstance(authServerUrl, realm, username, username + "-pass", "example-app").tokenManager().getAccessTokenString();
    }

    // The port is a parameter so one helper serves the main application and those started by
    // start. A null token sends no Authorization header. TestRestTemplate returns error responses
    // instead of throwing, so tests can assert 401 and 403.
    private ResponseEntity<String> get(int port, String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        return restTemplate.exchange("http://localhost:" + port + path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    private RolesResource roles() {
        // Logs in to the realm's admin account through admin-cli to read role definitions and
        // their composites.
        return Keycloak.getInstance(authServerUrl, realm, "api-admin", "api-admin-pass", "admin-cli").realm(realm).roles();
    }

    private ConfigurableApplicationContext start(String... arguments) {
        // ReviewerService is left out, so this application has no IGrantedAuthoritiesService bean
        // and grants only token roles. --server.port=0 gives it a free port of its own, and the
        // caller must close the returned context.
        return new SpringApplicationBuilder(ExampleApplication.class, AuthoritiesController.class)
                .run(Stream.concat(Stream.of("--server.port=0"), Stream.of(arguments)).toArray(String[]::new));
    }

    @Test
    void connectedUserRoleAndUorgNeedAValidToken() {
        // A missing header and a token that does not parse are both refused with 401 before the
        // controller runs.
        assertThat(get(port, "/api/me", null).getStatusCodeValue()).isEqualTo(401);
        assertThat(get(port, "/api/me", "not.a.token").getStatusCodeValue()).isEqualTo(401);

        assertThat(get(port, "/api/me", token("amina")).getBody()).isEqualTo("{\"user\":\"amina\",\"role\":\"profile-default\",\"uorg\":\"ORG1\"}");
        // A user with no realm role yields an empty role string, while a missing uorg yields null.
        assertThat(get(port, "/api/me", token("youssef")).getBody()).isEqualTo("{\"user\":\"youssef\",\"role\":\"\",\"uorg\":null}");
    }

    @Test
    void unprotectedAndSwaggerPathsAnswerWithoutAToken() {
        for (String path : new String[] { "/public/hello", "/v2/api-docs", "/swagger-ui.html" }) {
            assertThat(get(port, path, null).getStatusCodeValue()).as(path).isEqualTo(200);
        }
    }

    @Test
    void authoritiesAreTheTokenRolesAndTheServiceRolesAndPreAuthorizeIsEnforced() {
        ResponseEntity<String> amina = get(port, "/test/authorities", token("amina"));
        // invoice.read reaches the token as a composite of profile-default, synced at start-up.
        assertThat(amina.getBody()).isEqualTo("[\"ROLE_auditor\",\"ROLE_invoice.read\",\"ROLE_profile-default\",\"ROLE_reviewer\"]");
        // The user who gets nothing from the service lacks reviewer, so PreAuthorize refuses with
        // 403 even though the user is authenticated.
        assertThat(get(port, "/test/authorities", token("youssef")).getStatusCodeValue()).isEqualTo(403);
    }

    @Test
    void securedActionsBecomeRealmRolesUnderTheirParentOrTheDefaultProfile() {
        assertThat(roles().get("invoice.read").toRepresentation().getDescription()).isEqualTo("Read invoices");
        // invoice.read has no parent, so it is a composite of the default profile; invoice.update
        // names invoice-manager, so it appears there and not under profile-default.
        assertThat(roles().get("profile-default").getRoleComposites()).extracting(RoleRepresentation::getName).contains("invoice.read");
        assertThat(roles().get("invoice-manager").getRoleComposites()).extracting(RoleRepresentation::getName).containsExactly("invoice.update");
        assertThat(roles().get("profile-default").getRoleComposites()).extracting(RoleRepresentation::getName).doesNotContain("invoice.update");
    }

    @Test
    void nothingIsSyncedWhenTheSyncIsDisabledAndWithoutServiceOnlyTokenRolesCount() {
        try (ConfigurableApplicationContext context = start("--keycloak-add-on.disable-init-secured-actions=true",
                "--keycloak-add-on.secured-actions[0].name=report.export")) {
            // With the sync disabled, the action given on the command line is never created, so
            // the admin lookup throws the JAX-RS NotFoundException.
            assertThatThrownBy(() -> roles().get("report.export").toRepresentation()).isInstanceOf(NotFoundException.class);
            int contextPort = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            // reviewer comes only from the service, which this context lacks, so the same user is
            // now refused.
            assertThat(get(contextPort, "/test/authorities", token("amina")).getStatusCodeValue()).isEqualTo(403);
        }
    }

    @Test
    void keycloakDisabledSwitchesTheLibrarySecurityOff() {
        try (ConfigurableApplicationContext context = start("--keycloak.enabled=false")) {
            // keycloak.enabled=false removes the library's configuration bean altogether, and with
            // Boot's own security excluded, /api/me answers 200 with an empty map.
            assertThat(context.getBeansOfType(KeycloakSecurityConfiguration.class)).isEmpty();
            int contextPort = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            ResponseEntity<String> me = get(contextPort, "/api/me", null);
            assertThat(me.getStatusCodeValue()).isEqualTo(200);
            assertThat(me.getBody()).isEqualTo("{}");
        }
    }
}
