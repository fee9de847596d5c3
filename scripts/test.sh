#!/usr/bin/env bash
# Builds both parts and the example application, and runs every test against the real
# Elasticsearch and RabbitMQ and the Keycloak stand-in, which it starts when they are not up.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/start-services.sh
mvn -B clean verify
