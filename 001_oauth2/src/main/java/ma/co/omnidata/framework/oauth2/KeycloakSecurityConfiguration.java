/*
 * Secures the whole web application with the Keycloak adapter when keycloak.enabled is true or
 * unset. Every request must be authenticated except the configured unprotected paths and the
 * Swagger resources, which bypass the filter chain. Authentication goes through
 * KeycloakCustomAuthenticationProvider, which gets a role-to-authority mapper and the optional
 * IGrantedAuthoritiesService. Once the application is ready, the secured actions listed in
 * KeycloakServiceProperties are pushed to the realm as roles, each linked under its parent role or
 * the default profile, through the admin API with the service account.
 */
package ma.co.omnidata.framework.oauth2;

import java.util.Arrays;
import java.util.List;

import ma.co.omnidata.framework.oauth2.dto.SecuredAction;

import org.keycloak.adapters.springboot.KeycloakSpringBootProperties;
import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.keycloak.adapters.springsecurity.KeycloakSecurityComponents;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.adapters.tomcat.KeycloakAuthenticatorValve;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.admin.client.resource.RoleResource;
import org.keycloak.representations.idm.RoleRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.event.EventListener;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.core.authority.mapping.SimpleAuthorityMapper;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

@KeycloakConfiguration
@EnableGlobalMethodSecurity(prePostEnabled = true, proxyTargetClass = true)
@EnableConfigurationProperties(KeycloakServiceProperties.class)
@ConditionalOnProperty(name = {"keycloak.enabled"}, havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackageClasses = KeycloakSecurityComponents.class, basePackages = {"ma.co.omnidata.framework.oauth2"})
public class KeycloakSecurityConfiguration extends KeycloakWebSecurityConfigurerAdapter {

    private final KeycloakServiceProperties properties;
    private final KeycloakSpringBootProperties keycloakProperties;
    // Optional: when no bean implements the interface this stays null, and null is what the
    // authentication provider receives.
    @Autowired(required = false)
    private IGrantedAuthoritiesService grantedAuthoritiesService;

    private static final Logger logger = LoggerFactory.getLogger(KeycloakSecurityConfiguration.class);

    @Autowired
    public KeycloakSecurityConfiguration(KeycloakServiceProperties properties, KeycloakSpringBootProperties keycloakProperties) {
        this.properties = properties;
        this.keycloakProperties = keycloakProperties;
    }

    // This strategy does nothing on successful authentication, so no session is created or rotated
    // for token-carrying requests.
    @Bean
    @Override
    protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
        return new NullAuthenticatedSessionStrategy();
    }

    // The adapter's Tomcat valve is not needed beside Spring Security, and it fails on every
    // request on Java 14 and later, where java.security.acl.Group is gone: it is taken out. Static,
    // so that the web server is not made to build this configuration before its context exists.
    @Bean
    public static TomcatContextCustomizer keycloakAuthenticatorValveRemover() {
        return context -> Arrays.stream(context.getPipeline().getValves())
                .filter(KeycloakAuthenticatorValve.class::isInstance)
                .forEach(context.getPipeline()::removeValve);
    }

    // Spring Boot would otherwise also register the filter bean with the servlet container, so it
    // would run twice: once there and once inside the Spring Security chain set up by the parent
    // class. Disabling the registration keeps only the chain copy.
    @Bean
    public FilterRegistrationBean keycloakAuthenticationProcessingFilterRegistrationBean(
            KeycloakAuthenticationProcessingFilter filter) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean(filter);
        registrationBean.setEnabled(false);
        return registrationBean;
    }

    // SimpleAuthorityMapper adds the ROLE_ prefix to each Keycloak role, so a realm role manager
    // becomes the authority ROLE_manager and hasRole('manager') matches it.
    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) {
        KeycloakCustomAuthenticationProvider keycloakAuthenticationProvider = new KeycloakCustomAuthenticationProvider();
        keycloakAuthenticationProvider.setGrantedAuthoritiesMapper(new SimpleAuthorityMapper());
        keycloakAuthenticationProvider.setGrantedAuthoritiesService(this.grantedAuthoritiesService);
        auth.authenticationProvider(keycloakAuthenticationProvider);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The parent class adds the Keycloak filters and entry point; the rules below are layered
        // on top of them.
        super.configure(http);
        // CORS picks up any CorsConfigurationSource the application defines; with CSRF off,
        // state-changing requests need no CSRF token.
        http.cors().and().csrf().disable();

        // Any request that enters the chain needs an authenticated user; paths ignored in
        // configure(WebSecurity) never reach it.
        http.authorizeRequests().antMatchers("/**").authenticated().anyRequest().authenticated();
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
        // Ignored paths skip Spring Security entirely, so no security context is set there and
        // KeycloakProvider cannot be used for them; an empty list adds no rule.
        List<String> unprotectedPaths = properties.getUnprotectedpaths();
        if (!unprotectedPaths.isEmpty()) {
            web.ignoring().antMatchers(unprotectedPaths.toArray(new String[unprotectedPaths.size()]));
        }

        configureStaticResourcesAccessControlRules(web);
    }

    // Leaves the Swagger UI and the API description it loads open without a token.
    private void configureStaticResourcesAccessControlRules(WebSecurity web) {
        web.ignoring().antMatchers("/v2/api-docs/**");
        web.ignoring().antMatchers("/swagger-resources/**");
        web.ignoring().antMatchers("/swagger-ui.html");
        web.ignoring().antMatchers("/webjars/**/*");
        web.ignoring().antMatchers("/swagger-resources/webjars/**");
    }


    // Runs once the application is up. Actions are handled in list order. Example: action
    // orders.read with parent sales, where neither role exists, creates orders.read with its
    // description, then creates sales with no description and makes orders.read its composite
    // child.
    @EventListener(ApplicationReadyEvent.class)
    public void initSecuredActions() {
        // With the flag set, nothing is sent to the server at start-up.
        if (properties.isDisableInitSecuredActions()) {
            logger.info("Init secured actions disabled");
        } else {
            List<SecuredAction> actions = properties.getSecuredActions();
            if (actions != null && !actions.isEmpty()) {
                //init keycloak instance
                Keycloak keycloakInstance = Keycloak.getInstance(keycloakProperties.getAuthServerUrl(),
                        keycloakProperties.getRealm(),
                        properties.getApiUserLogin(),
                        properties.getApiUserPass(),
                        properties.getApiClientId());
                RealmResource realm = keycloakInstance.realm(keycloakProperties.getRealm());
                //iterate  through actions
                for (SecuredAction action : actions) {
                    //get if role exist
                    RoleResource roleResource = checkRoleExistence(action.getName(), realm);

                    //not exist create action
                    if (roleResource == null) {
                        RoleRepresentation roleRepresentation = new RoleRepresentation();
                        roleRepresentation.setName(action.getName());
                        roleRepresentation.setDescription(action.getDescription());
                        // A role that already exists is left as it is; its description is not
                        // updated.
                        realm.roles().create(roleRepresentation);
                    }

                    if (action.getParent() != null && !action.getParent().isEmpty()) {
                        //get if parent is found
                        RoleResource parentResource = checkRoleExistence(action.getParent(), realm);
                        if (parentResource != null) {
                            //add action as a child to the parent
                            parentResource.addComposites(Arrays.asList(realm.roles().get(action.getName()).toRepresentation()));
                        } else {
                            //create parent with child
                            RoleRepresentation roleRepresentation = new RoleRepresentation();
                            roleRepresentation.setName(action.getParent());
                            realm.roles().create(roleRepresentation);
                            realm.roles().get(action.getParent()).addComposites(Arrays.asList(realm.roles().get(action.getName()).toRepresentation()));
                        }
                    } else {
                        //add action to a profile by default
                        RoleResource defaultProfile = checkRoleExistence(properties.getDefaultProfile(), realm);
                        // When the default profile role does not exist it is not created, and the
                        // action stays unlinked.
                        if (defaultProfile != null) {
                            defaultProfile.addComposites(Arrays.asList(realm.roles().get(action.getName()).toRepresentation()));
                        }
                    }
                }
                // Frees the admin client's connections once all actions are sent.
                keycloakInstance.close();
                logger.info("Secured actions sent with suceess");
            } else {
                logger.info("No secured action sent");
            }
        }
    }

    // Probes the role by fetching its representation, which fails for an unknown name. Any
    // exception, including a network or permission failure, is therefore reported as a missing
    // role and returns null. On success a fresh resource handle for the role is returned.
    public RoleResource checkRoleExistence(String roleName, RealmResource realmResource) {
        try {
            realmResource.roles().get(roleName).toRepresentation();
            return realmResource.roles().get(roleName);
        } catch (Exception e) {
            logger.debug("{} dosn't exit", roleName);
            return null;
        }
    }

}
