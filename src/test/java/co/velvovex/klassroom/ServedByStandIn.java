package co.velvovex.klassroom;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class whose app talks to a fresh stand-in server, started before its tests and stopped after them. */
public abstract class ServedByStandIn {

    @BeforeClass
    public static void server() throws Exception {
        App.startServer();
    }

    @AfterClass
    public static void stop() {
        App.server.stop();
    }
}
