/*
 * Supplies the Keycloak adapter's config resolver, so it reads its client settings from the Spring
 * Boot keycloak.* properties instead of a keycloak.json file.
 */
package ma.co.omnidata.framework.oauth2;

import org.keycloak.adapters.springboot.KeycloakSpringBootConfigResolver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KeycloakResolverConfig {

    @Bean
    public KeycloakSpringBootConfigResolver keycloakConfigResolver() {
        return new KeycloakSpringBootConfigResolver();
    }
}
