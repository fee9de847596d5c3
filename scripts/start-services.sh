#!/usr/bin/env bash
# Starts the services the project needs when they are not already up:
#   scripts/start-services.sh [elasticsearch] [rabbitmq] [keycloak]   (all three when none is named)
# Elasticsearch 7.9.3 runs from the zip that Maven Central serves, as the system user
# "elasticsearch", single node on 127.0.0.1:9200. RabbitMQ is Debian's rabbitmq-server on
# 127.0.0.1:5672. "keycloak" is the Keycloak stand-in of stubs/keycloak on KEYCLOAK_STUB_PORT.
set -euo pipefail
cd "$(dirname "$0")/.."

ES_VERSION=7.9.3
ES_HOME=${ES_HOME:-/opt/elasticsearch-$ES_VERSION}
ES_USER=elasticsearch
KEYCLOAK_STUB_PORT=${KEYCLOAK_STUB_PORT:-8180}
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}

# wait_for NAME SECONDS COMMAND...: retries COMMAND each second until it succeeds.
wait_for() {
    local name=$1 seconds=$2; shift 2
    for ((i = 0; i < seconds; i++)); do
        if "$@" >/dev/null 2>&1; then echo "$name is up"; return 0; fi
        sleep 1
    done
    echo "$name did not come up within ${seconds}s" >&2
    return 1
}

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start_elasticsearch() {
    if curl -sf http://127.0.0.1:9200 >/dev/null; then echo "elasticsearch is up"; return 0; fi
    if [ ! -x "$ES_HOME/bin/elasticsearch" ]; then
        mvn -B -q -N dependency:copy -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$ES_VERSION:zip \
            -DoutputDirectory=/tmp/elasticsearch-zip
        mkdir -p "$(dirname "$ES_HOME")"
        (cd "$(dirname "$ES_HOME")" && jar xf /tmp/elasticsearch-zip/elasticsearch-$ES_VERSION.zip)
        chmod +x "$ES_HOME"/bin/*
    fi
    id "$ES_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$ES_USER"
    chown -R "$ES_USER" "$ES_HOME"
    runuser -u "$ES_USER" -- env JAVA_HOME="$JAVA_HOME" ES_JAVA_OPTS="-Xms512m -Xmx512m" \
        "$ES_HOME/bin/elasticsearch" -d -p "$ES_HOME/es.pid" \
        -E discovery.type=single-node -E network.host=127.0.0.1 -E http.port=9200
    wait_for elasticsearch 120 curl -sf http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow
}

start_rabbitmq() {
    if port_open 5672; then echo "rabbitmq is up"; return 0; fi
    if ! command -v rabbitmq-server >/dev/null; then
        apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
    fi
    rabbitmq-server -detached
    wait_for rabbitmq 120 port_open 5672
}

start_keycloak() {
    if port_open "$KEYCLOAK_STUB_PORT"; then echo "keycloak stand-in is up"; return 0; fi
    nohup java stubs/keycloak/KeycloakStandIn.java "$KEYCLOAK_STUB_PORT" stubs/keycloak/realm.properties \
        >/tmp/keycloak-stand-in.log 2>&1 &
    wait_for "keycloak stand-in" 60 port_open "$KEYCLOAK_STUB_PORT"
}

services=("$@")
[ ${#services[@]} -gt 0 ] || services=(elasticsearch rabbitmq keycloak)
for service in "${services[@]}"; do
    "start_$service"
done
