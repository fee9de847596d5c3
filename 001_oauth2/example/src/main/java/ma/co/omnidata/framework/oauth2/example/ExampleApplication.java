/*
 * Starts the example web application, which takes the oauth2 library's security through
 * auto-configuration and serves the controllers of its package.
 */
package ma.co.omnidata.framework.oauth2.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Example application secured by the oauth2 library, which it gets as an auto-configuration from
 * its classpath. Spring Boot's own default security is left out, so that keycloak.enabled=false
 * leaves the application open. Swagger documents the API on the paths that the library leaves open.
 */
@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
@EnableSwagger2
public class ExampleApplication {

    public static void main(String[] args) {
        // The command-line arguments go straight to Spring, so the tests' --keycloak.enabled=false
        // or --server.port=0 override the configured properties.
        SpringApplication.run(ExampleApplication.class, args);
    }
}
