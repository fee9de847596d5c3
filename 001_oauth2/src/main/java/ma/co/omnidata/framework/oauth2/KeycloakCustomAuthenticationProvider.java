/*
 * Replaces the Keycloak adapter's authentication step. Each request's authorities come from two
 * sources: the roles in the access token and, when an IGrantedAuthoritiesService is set, the roles
 * that service returns for the token's login. The optional mapper then turns the merged list into
 * the final authorities.
 */
package ma.co.omnidata.framework.oauth2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.keycloak.adapters.springsecurity.account.KeycloakRole;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationProvider;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;

/**
 * Keycloak authentication provider whose authorities are the token's roles plus, when a
 * granted-authorities service is set, the roles it returns for the user's login (the token's
 * preferred username). All of them pass through the granted-authorities mapper.
 */
public class KeycloakCustomAuthenticationProvider extends KeycloakAuthenticationProvider {

    private GrantedAuthoritiesMapper grantedAuthoritiesMapper;
    private IGrantedAuthoritiesService grantedAuthoritiesService;

    /**
     * Stored in this class's own field and not passed to the superclass, because the overridden
     * authenticate reads only this field.
     */
    @Override
    public void setGrantedAuthoritiesMapper(GrantedAuthoritiesMapper grantedAuthoritiesMapper) {
        this.grantedAuthoritiesMapper = grantedAuthoritiesMapper;
    }

    /**
     * May be null, in which case only the token's roles are granted.
     */
    public void setGrantedAuthoritiesService(IGrantedAuthoritiesService grantedAuthoritiesService) {
        this.grantedAuthoritiesService = grantedAuthoritiesService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) authentication;
        List<GrantedAuthority> grantedAuthorities = new ArrayList<>();
        // Each role in the token's account becomes a KeycloakRole under its bare name.
        for (String role : token.getAccount().getRoles()) {
            grantedAuthorities.add(new KeycloakRole(role));
        }
        // A role found in both sources is added twice; whether it stays twice depends on the
        // mapper.
        if (grantedAuthoritiesService != null) {
            String login = token.getAccount().getKeycloakSecurityContext().getToken().getPreferredUsername();
            for (String role : grantedAuthoritiesService.getRoles(login)) {
                grantedAuthorities.add(new KeycloakRole(role));
            }
        }
        // Returns a new token on the same account and interactive flag, carrying the merged
        // authorities.
        return new KeycloakAuthenticationToken(token.getAccount(), token.isInteractive(), mapAuthorities(grantedAuthorities));
    }

    private Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities) {
        // Without a mapper, the list is returned as built.
        return grantedAuthoritiesMapper != null ? grantedAuthoritiesMapper.mapAuthorities(authorities) : authorities;
    }
}
