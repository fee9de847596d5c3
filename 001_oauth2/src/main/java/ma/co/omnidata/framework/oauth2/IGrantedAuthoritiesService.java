/*
 * Looks up the set of role names granted to one login.
 */
package ma.co.omnidata.framework.oauth2;

import java.util.Set;

public interface IGrantedAuthoritiesService {

    Set<String> getRoles(String login);
}
