/*
 * JUnit rule for tests against the backend stand-in: resets its state and starts it before each test, stops it after.
 * Use: @Rule public final StandIn standIn = new StandIn();
 */
package standin.server;

import java.net.BindException;

import org.junit.rules.ExternalResource;

public class StandIn extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        StandInServer.reset();
        // Another test JVM on this machine may hold the ports for a while: wait for them.
        for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(500)) {
            server = new StandInServer();
            try {
                server.start();
                return;
            } catch (BindException e) {
                server.stop();
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StandInServer server() {
        return server;
    }
}
