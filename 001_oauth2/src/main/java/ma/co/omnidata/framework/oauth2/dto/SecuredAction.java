/*
 * Holds the name, description and optional parent role of one configured secured action; property
 * binding fills it through the setters.
 */
package ma.co.omnidata.framework.oauth2.dto;

/**
 * An action synced into the realm as a role at start-up, bound from
 * keycloak-add-on.secured-actions[i].*. An action without a parent goes to the default profile.
 */
public class SecuredAction {

    /**
     * Becomes the realm role name, such as invoice.read in the example tests.
     */
    private String name;
    private String description;
    private String parent;

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setParent(final String parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getParent() {
        return parent;
    }
}
