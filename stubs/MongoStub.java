// MongoDB stand-in for tests: an in-memory MongoDB-protocol server (de.bwaldvogel:mongo-java-server,
// memory backend) listening on 127.0.0.1. Data lives only as long as the process.
// Start: java -cp "$(cat /tmp/cp.txt)" stubs/MongoStub.java [port]   (default port 27017)
// then set mongoDB=mongodb://127.0.0.1:<port>
// It reports wire version 8 (MongoDB 4.2), the lowest the 5.x Java driver accepts.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

public class MongoStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoVersion version = new MongoVersion() {
            public List<Integer> getVersionArray() {
                return List.of(4, 2, 0);
            }

            public int getWireVersion() {
                return 8;
            }
        };
        MongoServer server = new MongoServer(new MemoryBackend().version(version));
        server.bind("127.0.0.1", port);
        System.out.println("MongoStub listening on mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
