/*
 * Reads facts about the user of the current request from the Keycloak principal that Spring
 * Security holds for the thread. It returns the preferred username or a custom claim from the
 * access token, or a realm role fetched through the admin API with the service account from
 * KeycloakServiceProperties. Every method needs an authenticated Keycloak request.
 */
package ma.co.omnidata.framework.oauth2;

import java.util.List;
import java.util.Map;

import org.keycloak.KeycloakPrincipal;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.springboot.KeycloakSpringBootProperties;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.idm.RoleRepresentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class KeycloakProvider {

    private final KeycloakServiceProperties properties;
    private final KeycloakSpringBootProperties keycloakProperties;

    @Autowired
    public KeycloakProvider(KeycloakServiceProperties properties, KeycloakSpringBootProperties keycloakProperties) {
        this.properties = properties;
        this.keycloakProperties = keycloakProperties;
    }

    public String getConnectedUser() {
        // The cast assumes the authentication came from the Keycloak adapter; any other principal
        // type throws ClassCastException.
        KeycloakPrincipal<KeycloakSecurityContext> kp = (KeycloakPrincipal<KeycloakSecurityContext>)
                SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    
      // Reads the preferred_username claim of the token already held for the request, so no server
      // call is made.
      return kp.getKeycloakSecurityContext().getToken().getPreferredUsername();
    }
    
    public String getConnectedRole() {
        KeycloakPrincipal<KeycloakSecurityContext> kp = (KeycloakPrincipal<KeycloakSecurityContext>)
                SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    
        // Logs in to the admin API with the configured service account on every call, then reads
        // the user's realm-level roles. The admin client is closed again with its connections.
        try (Keycloak keycloakInstance = Keycloak.getInstance(keycloakProperties.getAuthServerUrl(),
                keycloakProperties.getRealm(),
                properties.getApiUserLogin(),
                properties.getApiUserPass(),
                properties.getApiClientId())) {
            RealmResource realm = keycloakInstance.realm(keycloakProperties.getRealm());
            // The user is looked up by the principal's name, and only realm-level role mappings
            // are listed, not client roles.
            List<RoleRepresentation> roles = realm.users().get(kp.getName()).roles().realmLevel().listAll();
            // Only the first role in the server's list order is returned: with roles [user,
            // manager] the result is user, and with none it is the empty string.
            return !roles.isEmpty() ? roles.get(0).getName() : "";
        }
    }
    
    public String getConnectedUorg() {
        KeycloakPrincipal<KeycloakSecurityContext> kp = (KeycloakPrincipal<KeycloakSecurityContext>)
                SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AccessToken token = kp.getKeycloakSecurityContext().getToken();
        Map<String, Object> otherClaims = token.getOtherClaims();
        // When the token has no uorg claim the result is null; a claim that is not a string throws
        // ClassCastException.
        return (String) otherClaims.get("uorg");
    }
}
