#!/usr/bin/env bash
# Builds and starts one application with the services it needs:
#   scripts/run.sh tracing   the tracing service on port 8080 (Elasticsearch, RabbitMQ)
#   scripts/run.sh example   the oauth2 example application on port 8081 (Keycloak stand-in)
# Further arguments go to the application, e.g. --server.port=9090.
set -euo pipefail
cd "$(dirname "$0")/.."
app=${1:?usage: scripts/run.sh tracing|example [application arguments]}
shift
case "$app" in
    tracing) module=002_tracing; jar=002_tracing/target/tracing-service-1.0.0-SNAPSHOT.jar
             scripts/start-services.sh elasticsearch rabbitmq ;;
    example) module=001_oauth2/example; jar=001_oauth2/example/target/oauth2-example-1.0.0-SNAPSHOT.jar
             scripts/start-services.sh keycloak ;;
    *) echo "unknown application: $app (tracing or example)" >&2; exit 2 ;;
esac
mvn -B -q -pl "$module" -am clean package -DskipTests
exec java -jar "$jar" "$@"
