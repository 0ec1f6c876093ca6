// Stand-in for a MongoDB server: runs mongo-java-server's in-memory backend until stopped.
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Serves an in-memory MongoDB on 127.0.0.1, port 27017 (the driver's default) or the port given.
 * Nothing is kept after it stops.
 */
public class MongoLauncher {
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("In-memory MongoDB stand-in listening on 127.0.0.1:" + port
                + "; stop it with Ctrl-C");
        Thread.currentThread().join();
    }
}
