/*
 * Runs a local CloudServer for each test on a free loopback port and empties the static instance
 * map of Database first, so every test builds its databases from its own configuration. Subclasses
 * use offMain for calls that must not run on the test thread, and http to reach the server
 * directly as another client would. Note is the single model for TestCloudConfiguration, which
 * names the cloud database "cloudnotes" and pages two models at a time. TestMirrorConfiguration
 * changes only the database name and turns on mirror mode. Build both configurations after
 * startServer has run, because they read the server's port.
 */
package pl.torvitec.database.cloud;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cloudserver.CloudServer;
import pl.torvitec.database.Database;
import pl.torvitec.database.annotations.Cacheable;
import pl.torvitec.database.annotations.Name;
import pl.torvitec.database.config.impl.SimpleCloudConfiguration;
import pl.torvitec.database.models.Model;

/**
 * Starts the cloud stand-in on a free port of 127.0.0.1 for each test and forgets the databases
 * that Database.forContext keeps in its static map.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestSupport {

    /**
     * Set again before each test, so it is never carried over from an earlier test.
     */
    protected Application app;
    /**
     * Started in startServer and stopped in stopServer, so each test gets a fresh server.
     */
    protected CloudServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The map is reached by reflection on the field name "instances", so renaming that field
        // in Database makes every subclass fail during setup.
        Field instances = Database.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        // Port 0 lets the server choose any free port; getPort later reports the port it chose.
        server = CloudServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * DefaultModelService refuses the main (test) thread.
     */
    protected static <T> T offMain(Callable<T> call) throws Exception {
        // Each call gets a new single-thread executor, and the finally block shuts it down whether
        // the call returns, throws or times out.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Waits at most 60 seconds; after that a TimeoutException reaches the test.
            return executor.submit(call).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the task's Exception so the test sees, for example, the
            // InvalidConfigurationException itself; an Error such as AssertionError stays inside
            // the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Calls the stand-in directly, as another client would; returns the body, or null on no content.
     */
    protected String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            // Output is turned on only when there is a body, so a GET or DELETE sends nothing; the
            // body is written before the response code is read.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or higher fails the test and names the method, the path and the code.
        if (connection.getResponseCode() >= 300) {
            throw new AssertionError(method + " " + path + " answered " + connection.getResponseCode());
        }
        // A 204 returns null before the input stream is opened, because there is no body to read.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Cached and stored under the name "note".
     */
    @Cacheable
    @Name("note")
    public static class Note extends Model {
        public String title;

        public Note() {
        }

        public Note(String title) {
            this.title = title;
        }
    }

    /**
     * A cloud database "cloudnotes" on the stand-in, two models a page.
     */
    public static class TestCloudConfiguration extends SimpleCloudConfiguration {
        private final String url;

        public TestCloudConfiguration(Context context, int port) {
            super(context);
            // The server URL is fixed at construction, so the configuration follows the port of
            // the server started for this test.
            url = "http://127.0.0.1:" + port;
            setConnectionTimeout(5000);
            // With a page size of 2, three stored notes take two pages: two notes, then one.
            setPageSize(2);
        }

        @Override
        public String getDatabaseName() {
            return "cloudnotes";
        }

        @Override
        public Class<? extends Model>[] getModels() {
            return new Class[]{Note.class};
        }

        @Override
        public String getServerUrl() {
            return url;
        }

        @Override
        public String getClientId() {
            return "tests";
        }
    }

    /**
     * A mirror database "mirrornotes" (its own name: tables are cached per database name).
     */
    public static class TestMirrorConfiguration extends TestCloudConfiguration {

        public TestMirrorConfiguration(Context context, int port) {
            super(context, port);
        }

        @Override
        public String getDatabaseName() {
            // Differs from "cloudnotes" so that the mirror database gets its own cached tables.
            return "mirrornotes";
        }

        @Override
        public boolean enableMirrorMode() {
            return true;
        }
    }
}
