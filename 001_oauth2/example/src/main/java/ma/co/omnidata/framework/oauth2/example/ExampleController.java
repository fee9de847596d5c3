/*
 * Serves one token-protected endpoint that echoes the connected identity and one open endpoint;
 * the identity is read through the library's KeycloakProvider, and only when that bean exists.
 */
package ma.co.omnidata.framework.oauth2.example;

import java.util.LinkedHashMap;
import java.util.Map;

import ma.co.omnidata.framework.oauth2.KeycloakProvider;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    /**
     * An ObjectProvider rather than the bean itself, so the controller still starts when the
     * library is off and no KeycloakProvider bean is defined.
     */
    private final ObjectProvider<KeycloakProvider> keycloakProvider;

    public ExampleController(ObjectProvider<KeycloakProvider> keycloakProvider) {
        this.keycloakProvider = keycloakProvider;
    }

    /**
     * Protected: tells the connected user, the first realm role and the uorg. With
     * keycloak.enabled=false the library is off, nobody is connected and the answer is empty.
     */
    @GetMapping("/api/me")
    public Map<String, String> me() {
        // Insertion order fixes the JSON field order user, role, uorg, which the tests compare as
        // exact text.
        Map<String, String> me = new LinkedHashMap<>();
        KeycloakProvider provider = keycloakProvider.getIfAvailable();
        if (provider != null) {
            me.put("user", provider.getConnectedUser());
            me.put("role", provider.getConnectedRole());
            me.put("uorg", provider.getConnectedUorg());
        }
        return me;
    }

    /**
     * Listed in keycloak-add-on.unprotectedpaths, so it answers without a token.
     */
    @GetMapping("/public/hello")
    public String hello() {
        return "hello";
    }
}
