/*
 * Apache DefaultHttpClient that can trust a keystore shipped as a raw resource. When the
 * configuration gives no keystore resource, it keeps the connection manager of the base client.
 * Otherwise it builds a thread-safe manager with plain http on port 80 and https on 443, using a
 * socket factory that trusts only the loaded keystore. Any failure while loading the keystore
 * surfaces as InvalidConfigurationException.
 */
package pl.torvitec.database.misc;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

import java.io.InputStream;
import java.security.KeyStore;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.exceptions.InvalidConfigurationException;

/**
 * Http client which trusts the keystore given by the configuration, when it gives one.
 */
public class SSLHttpClient extends DefaultHttpClient {

    private final Context context;
    private final CloudConfiguration configuration;

    public SSLHttpClient(Context context, CloudConfiguration configuration, HttpParams params) {
        super(params);
        // Both fields are assigned after super(params) returns; the override below reads them, so
        // it must not run before construction ends.
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        // Android never hands out resource id 0, so 0 means no keystore is configured.
        if (configuration.getSSLCertificateResourceId() == 0) {
            return super.createClientConnectionManager();
        }
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSslSocketFactory(), 443));
        return new ThreadSafeClientConnManager(getParams(), registry);
    }

    private SSLSocketFactory newSslSocketFactory() {
        // try-with-resources closes the raw resource stream whether or not the keystore loads.
        try (InputStream in = context.getResources().openRawResource(configuration.getSSLCertificateResourceId())) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // The configured password must not be null, since toCharArray is called on it.
            trusted.load(in, configuration.getSSLKeystorePassword().toCharArray());
            return new SSLSocketFactory(trusted);
        } catch (Exception e) {
            // Missing resources, a wrong password or an unreadable keystore all become unchecked,
            // so they surface where the connection manager is built.
            throw new InvalidConfigurationException(e);
        }
    }
}
