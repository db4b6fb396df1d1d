/*
 * Tests CloudModelService against the test HTTP server, either directly or through
 * DefaultModelService, which hands TestCloudConfiguration to the cloud service. The tests cover
 * account calls, saving, reading, paging, search and removal. They also check how the cache serves
 * answers and lets them expire, how URLs are built, and how a 401 and a logout leave the client
 * logged out.
 */
package pl.torvitec.database.cloud;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.exceptions.IORuntimeException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.impl.CloudModelService;
import pl.torvitec.database.services.impl.DefaultModelService;
import pl.torvitec.database.urls.creators.UrlCreator;
import pl.torvitec.database.utils.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Cloud models through DefaultModelService / CloudModelService on the stand-in.
 */
public class CloudModelServiceTest extends CloudTestSupport {

    @Test
    public void registersLogsInAndSavesReadsPagesSearchesRemovesAndCaches() throws Exception {
        TestCloudConfiguration configuration = new TestCloudConfiguration(app, server.getPort());
        configuration.setEnableCache(true);
        DefaultModelService<Note> notes = new DefaultModelService<>(Note.class, app, configuration);
        // With this configuration the default service delegates to the cloud service, so both
        // handles act on the same server data.
        CloudModelService<Note> cloud = (CloudModelService<Note>) notes.getCurrentService();

        assertTrue(cloud.isServerAvailable());
        assertEquals(Config.CloudResponse.SUCCESS, cloud.register("anna", "secret1", "anna@example.org", "pl"));
        assertEquals(Config.CloudResponse.SUCCESS, cloud.login("anna", "secret1"));
        assertTrue(cloud.isLoggedIn());

        Note banana = new Note("banana");
        offMain(() -> {
            for (Note note : Arrays.asList(new Note("apple"), banana, new Note("cherry"), new Note("apricot"))) {
                notes.save(note);
            }
            return null;
        });
        // save gave banana its pk, which the reads below use.
        long pk = banana.getPk();

        // The first read goes to the server and fills the cache; after a change on the server the
        // second read is still the cached one, marked CACHED; a read past the cache sees the change.
        Note first = offMain(() -> notes.get(pk));
        assertEquals("banana", first.title);
        assertEquals(Model.ModelStatus.SYNCED, first.getModelStatus());
        assertTrue(first.getCreationTime() != null);
        // Renaming and saving changes the server copy while the cached answer stays as it was.
        banana.title = "blueberry";
        offMain(() -> notes.save(banana));
        Note second = offMain(() -> notes.get(pk));
        assertEquals("banana", second.title);
        assertTrue(second.isFromCache());
        // The false argument reads past the cache and sees the rename.
        assertEquals("blueberry", cloud.get(pk, false).title);

        // Two a page: two full pages, then no content ends the iteration.
        List<String> titles = new ArrayList<>();
        for (Iterator<Note> page = notes.fetch(); page.hasNext(); ) {
            titles.add(page.next().title);
        }
        // The pages keep save order and show blueberry, not the cached banana.
        assertEquals(Arrays.asList("apple", "blueberry", "cherry", "apricot"), titles);

        List<String> found = new ArrayList<>();
        for (Note note : cloud.search("ap")) {
            found.add(note.title);
        }
        // Only apple and apricot contain ap, and they come back in save order.
        assertEquals(Arrays.asList("apple", "apricot"), found);

        offMain(() -> {
            notes.remove(banana);
            return null;
        });
        // Removal through the default service deleted the row on the server, so a read past the
        // cache finds nothing.
        assertNull(cloud.get(pk, false));

        cloud.logout();
        assertFalse(cloud.isLoggedIn());
    }

    @Test
    public void aPageMissingFromTheCacheIsReadFromTheServer() throws Exception {
        TestCloudConfiguration configuration = new TestCloudConfiguration(app, server.getPort());
        configuration.setEnableCache(true);
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, configuration);
        for (String title : new String[]{"apple", "banana", "cherry", "date", "fig"}) {
            cloud.save(new Note(title));
        }
        // Five notes at two a page make the pages apple-banana, cherry-date and fig. Reading only
        // two items caches just the first page, so the full fetch below mixes a cached page with
        // pages read from the server.
        Iterator<Note> firstPageOnly = cloud.fetch();
        firstPageOnly.next();
        firstPageOnly.next();

        List<String> titles = new ArrayList<>();
        for (Iterator<Note> page = cloud.fetch(); page.hasNext(); ) {
            titles.add(page.next().title);
        }
        assertEquals(Arrays.asList("apple", "banana", "cherry", "date", "fig"), titles);
    }

    @Test
    public void aCachedAnswerExpiresAlsoWhileItIsRead() throws Exception {
        TestCloudConfiguration configuration = new TestCloudConfiguration(app, server.getPort());
        configuration.setEnableCache(true);
        // With 2000 ms of validity, the read at 1200 ms is still answered from the cache and
        // misses the saved new title. The read at 2800 ms, 1600 ms after that cached read, gets
        // the new title from the server. So a cached read does not restart the validity clock.
        configuration.setCacheValidityTime(2000);
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, configuration);
        Note note = new Note("old");
        long pk = cloud.save(note);
        cloud.get(pk);
        note.title = "new";
        cloud.save(note);

        Thread.sleep(1200);
        assertTrue(cloud.get(pk).isFromCache());
        Thread.sleep(1600);
        Note fresh = cloud.get(pk);
        assertEquals("new", fresh.title);
        assertFalse(fresh.isFromCache());
    }

    @Test
    public void searchTextWithReservedCharactersFindsItsRows() throws Exception {
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, new TestCloudConfiguration(app, server.getPort()));
        // This title holds a colon, a percent sign, a slash and a question mark, all reserved in
        // URLs; the search below must still match this row and not Solaris.
        cloud.save(new Note("Roadside Picnic: 100% / no?"));
        cloud.save(new Note("Solaris"));

        assertEquals(1, cloud.search("Picnic: 100% / no?").size());
    }

    @Test
    public void onlyThePkPlaceholderOfTheUrlIsReplaced() throws Exception {
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, new TestCloudConfiguration(app, server.getPort()) {
            @Override
            public String getDatabaseName() {
                // shopkeeper contains the letters pk, so a replacement of every pk in the URL
                // would break the requests below.
                return "shopkeeper";
            }
        });
        long pk = cloud.save(new Note("apple"));
        cloud.save(new Note("banana"));

        assertEquals("apple", cloud.get(pk, false).title);
        cloud.remove(pk);
        assertEquals(1, cloud.get(false).size());
    }

    @Test
    public void aWrongPasswordLeavesTheClientLoggedOut() throws Exception {
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, new TestCloudConfiguration(app, server.getPort()));
        cloud.register("anna", "secret1", "anna@example.org", "pl");

        assertEquals(Config.CloudResponse.USER_OR_PASSWORD_INCORRECT, cloud.login("anna", "secret2"));
        assertFalse(cloud.isLoggedIn());
    }

    @Test
    public void thePasswordTravelsInTheRequestBodyNotInTheUrl() throws Exception {
        TestCloudConfiguration configuration = new TestCloudConfiguration(app, server.getPort());
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, configuration);
        UrlCreator urls = (UrlCreator) Database.forContext(app, configuration).getInstance("urlCreator");

        assertEquals(Config.CloudResponse.SUCCESS, cloud.register("anna", "secret1", "anna@example.org", "pl"));
        assertEquals(Config.CloudResponse.SUCCESS, cloud.login("anna", "secret1"));
        // The URL builders receive the password but must keep it out of the path they return;
        // register and login still succeed, so the password reaches the server in the body.
        assertFalse(urls.getRegistrationPath("anna", "secret1", "anna@example.org", "pl").contains("secret1"));
        assertFalse(urls.getLoginPath("anna", "secret1").contains("secret1"));
    }

    @Test
    public void aKeyTheServerNoLongerKnowsIsRefusedWith401AndLogsTheClientOut() throws Exception {
        DefaultModelService<Note> notes = new DefaultModelService<>(Note.class, app, new TestCloudConfiguration(app, server.getPort()));
        CloudModelService<Note> cloud = (CloudModelService<Note>) notes.getCurrentService();
        cloud.register("anna", "secret1", "anna@example.org", "pl");
        cloud.login("anna", "secret1");
        // The stored key is overwritten with one the server never issued, so the next request is
        // refused.
        app.getSharedPreferences("pl.torvitec.database.cloud", Context.MODE_PRIVATE).edit()
                .putString("secureKey", "stale").commit();

        IORuntimeException refused = assertThrows(IORuntimeException.class, () -> offMain(notes::get));

        // The refusal surfaces as an IORuntimeException whose error is the HTTP status 401, and
        // the client ends logged out.
        assertEquals(Integer.valueOf(401), refused.getError());
        assertFalse(cloud.isLoggedIn());
    }

    @Test
    public void aLogoutWhileLoggedOutLeavesTheClientLoggedOut() throws Exception {
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, new TestCloudConfiguration(app, server.getPort()));

        // With no key stored, logout ends logged out without an exception.
        cloud.logout();
        assertFalse(cloud.isLoggedIn());
    }

    @Test
    public void aLogoutRefusedWith401EndsLoggedOut() throws Exception {
        // Separate server on a free local port (0) that answers every path with 401 and no body
        // (-1 length).
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        refusing.start();
        CloudModelService<Note> cloud = new CloudModelService<>(Note.class, app, new TestCloudConfiguration(app, refusing.getAddress().getPort()));
        // A key is stored so that logout has something to send; the 401 comes back as an
        // IORuntimeException, yet the client ends logged out.
        app.getSharedPreferences("pl.torvitec.database.cloud", Context.MODE_PRIVATE).edit()
                .putString("secureKey", "stale").commit();
        try {
            assertEquals(Integer.valueOf(401), assertThrows(IORuntimeException.class, cloud::logout).getError());
            assertFalse(cloud.isLoggedIn());
        } finally {
            // stop(0) shuts the extra server down at once, even when an assertion has failed.
            refusing.stop(0);
        }
    }
}
