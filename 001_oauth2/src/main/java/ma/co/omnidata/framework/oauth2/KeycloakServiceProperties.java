/*
 * Holds the settings bound from keys under keycloak-add-on: the paths left open, the secured
 * actions to push to Keycloak as roles and the switch that skips that push, the service account
 * for admin API calls, and the role that receives actions without a parent.
 * KeycloakSecurityConfiguration and KeycloakProvider read them through the getters.
 */
package ma.co.omnidata.framework.oauth2;

import java.util.ArrayList;
import java.util.List;

import ma.co.omnidata.framework.oauth2.dto.SecuredAction;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding maps fields to keys such as keycloak-add-on.api-client-id or
 * keycloak-add-on.disable-init-secured-actions.
 */
@ConfigurationProperties(prefix = "keycloak-add-on")
public class KeycloakServiceProperties {

    /**
     * Starts empty, so the security configuration can test it without a null check when no paths
     * are set.
     */
    private List<String> unprotectedpaths = new ArrayList<>();

    /*Keycloak Section*/
    private List<SecuredAction> securedActions = new ArrayList<>();
    /**
     * False by default, so the role push runs unless it is turned off.
     */
    private boolean disableInitSecuredActions;

    /**
     * Client id, username and password of the account that logs in to the admin API; the server
     * URL and realm come from the keycloak.* properties.
     */
    private String apiClientId;
    private String apiUserLogin;
    private String apiUserPass;
    /**
     * Name of an existing role that receives, as composite children, the secured actions that name
     * no parent.
     */
    private String defaultProfile;

    public void setUnprotectedpaths(final List<String> unprotectedpaths) {
        this.unprotectedpaths = unprotectedpaths;
    }

    public void setSecuredActions(final List<SecuredAction> securedActions) {
        this.securedActions = securedActions;
    }

    public void setDisableInitSecuredActions(final boolean disableInitSecuredActions) {
        this.disableInitSecuredActions = disableInitSecuredActions;
    }

    public void setApiClientId(final String apiClientId) {
        this.apiClientId = apiClientId;
    }

    public void setApiUserLogin(final String apiUserLogin) {
        this.apiUserLogin = apiUserLogin;
    }

    public void setApiUserPass(final String apiUserPass) {
        this.apiUserPass = apiUserPass;
    }

    public void setDefaultProfile(final String defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    public List<String> getUnprotectedpaths() {
        return unprotectedpaths;
    }

    public List<SecuredAction> getSecuredActions() {
        return securedActions;
    }

    public boolean isDisableInitSecuredActions() {
        return disableInitSecuredActions;
    }

    public String getApiClientId() {
        return apiClientId;
    }

    public String getApiUserLogin() {
        return apiUserLogin;
    }

    public String getApiUserPass() {
        return apiUserPass;
    }

    public String getDefaultProfile() {
        return defaultProfile;
    }
}
