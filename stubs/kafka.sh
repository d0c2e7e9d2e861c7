#!/usr/bin/env bash
# Stand-in for the Kafka cluster: a real single-node KRaft broker (kafka_2.13 3.9.2 from Maven Central)
# on localhost:9092, controller on localhost:9093. Usage: bash stubs/kafka.sh [consume <topic>]
set -e
V=3.9.2; W=/tmp/news-kafka; mkdir -p $W
if [ ! -s $W/cp.txt ]; then
    cat > $W/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>stub</groupId><artifactId>kafka</artifactId><version>1</version>
<dependencies>
<dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>$V</version></dependency>
<dependency><groupId>org.apache.kafka</groupId><artifactId>kafka-tools</artifactId><version>$V</version></dependency>
</dependencies></project>
POM
    mvn -q -B -f $W/pom.xml dependency:build-classpath -Dmdep.outputFile=$W/cp.txt
fi
printf '%s\n' 'log4j.rootLogger=WARN,out' 'log4j.appender.out=org.apache.log4j.ConsoleAppender' \
    'log4j.appender.out.layout=org.apache.log4j.PatternLayout' 'log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n' \
    'log4j.logger.kafka.server.KafkaRaftServer=INFO' > $W/log4j.properties
J="java -Dlog4j.configuration=file:$W/log4j.properties -cp $(cat $W/cp.txt)"
if [ "$1" = consume ]; then
    exec $J org.apache.kafka.tools.consumer.ConsoleConsumer \
        --bootstrap-server localhost:9092 --topic "$2" --from-beginning "${@:3}"
fi
cat > $W/server.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$W/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
PROPS
if [ ! -f $W/data/meta.properties ]; then
    $J kafka.tools.StorageTool format -t "$($J kafka.tools.StorageTool random-uuid)" \
        -c $W/server.properties
fi
exec $J kafka.Kafka $W/server.properties
