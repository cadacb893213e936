// Test helper beside the schedule stub: points https://league-schedule.example/… at the stub on
// 127.0.0.1 from the JVM's side, so the app's URL constant stays. Every other URL keeps the JVM's
// own handlers.
package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class ScheduleHostRedirect implements URLStreamHandlerFactory {
    private static final String PORT_PROPERTY = "schedule.stub.port";
    // Made before the factory is set, so it carries the JVM's own https handler.
    private final URL defaultHttps = new URL("https://localhost/");

    private ScheduleHostRedirect() throws MalformedURLException {
    }

    /** Points the schedule host at the stub on this port. The factory is set once per JVM. */
    public static void install(int port) throws MalformedURLException {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(new ScheduleHostRedirect());
        } catch (Error alreadySet) {
            // Set by an earlier test class; it reads the port afresh on each connection.
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"league-schedule.example".equalsIgnoreCase(url.getHost())) {
                    return new URL(defaultHttps, url.toExternalForm()).openConnection();
                }
                return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile())
                        .openConnection();
            }
        };
    }
}
