#!/bin/sh
# Starts the stand-in cloud and robot (stubs/cloud) in the foreground, from the project root:
#   sh stubs/cloud/run.sh [--robot PHYSICAL_ID:SUB_DOMAIN:SUB_DOMAIN_ID ...]
# It builds what it needs, prints where it listens, then reads commands (see CloudStandIn).
set -eu
cd "$(dirname "$0")/../.."
[ -f target/standin.classpath ] && [ -d target/test-classes/cloudstandin ] || mvn -q -B test-compile
sh stubs/cloud/keys.sh target/tls
exec java -cp "target/test-classes:$(cat target/standin.classpath)" cloudstandin.CloudStandIn --keystore target/tls/server.p12 "$@"
