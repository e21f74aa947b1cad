/*
 * Keeps one client per normalized key and points each client's HTTP call factory at an
 * OkHttpClient whose TLS trust comes from base64 DER certificates held in code. getInstance
 * creates instances and caches them in a shared static map. init and initWith both go through
 * initialize, which runs the base init and then hands a setup task to execute. That task gets a
 * socket factory from the default bundle through socketFactoryFrom and
 * CertificateBundle.buildSslContext, and builds a matching X509TrustManager from a second
 * keystore. It then installs callFactory, which builds the client on first use.
 */
package app.tls;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lazy.LazyValue;
import lazy.LazyValues;
import okhttp3.OkHttpClient;

import okio.Buffer;
import okio.ByteString;
import strings.StringDecoder;

public class CustomTrustClient extends ClientBase {
    public final static String label = StringDecoder.decode("", "");
    public final static String logTag = CustomTrustClient.class.getName();
    public final static Logger logger = Logger.getInstance();

    /**
     * Holds one certificate and is shared by every instance through getDefaultSocketFactory.
     */
    public static final CertificateBundle defaultBundle = new CertificateBundle()
            .addCertificate(StringDecoder.decode("", ""));

    /**
     * Cached per instance after the first successful build; later calls with any non-null bundle
     * return this same factory.
     */
    public SSLSocketFactory socketFactory;
    /**
     * Set once the setup task has run, whether or not setup succeeded, so later initialize calls
     * queue a task that does nothing.
     */
    public boolean initialized = false;

    /**
     * Read and written only inside the synchronized getInstance, which locks on the class.
     */
    public static Map<String, CustomTrustClient> instances = new HashMap<>();

    public CustomTrustClient(String topic) {
        super(topic);
    }

    /**
     * Keys that normalize to the same value share one instance, and the class lock stops two
     * threads creating duplicates for one key; getDefaultInstance passes null here.
     */
    public static synchronized CustomTrustClient getInstance(String key) {
        final String normalizedKey = KeyNormalizer.normalize(key);
        CustomTrustClient instance = instances.get(normalizedKey);
        if (instance == null) {
            instance = new CustomTrustClient(normalizedKey);
            instances.put(normalizedKey, instance);
        }
        return instance;
    }

    public static String getTag() {
        return logTag;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static CustomTrustClient getDefaultInstance() {
        return getInstance(null);
    }

    public synchronized ClientBase initWith(Context context,
                                            String label, String facility,
                                            LazyValue<OkHttpClient> baseOkHttpClient) {
        return initialize(context, label, facility, baseOkHttpClient);
    }

    /**
     * Returns null for a null bundle. If buildSslContext fails it returns null, getSocketFactory
     * then throws, and the catch logs it and leaves the cache null, so the next call tries again.
     */
    public SSLSocketFactory socketFactoryFrom(CertificateBundle bundle) {
        if (bundle == null) {
            return null;
        }

        if (socketFactory == null) {
            try {
                SSLContext sslContext = bundle.buildSslContext();
                socketFactory = sslContext.getSocketFactory();
                logger.info(logTag, StringDecoder.decode("", ""));
            } catch (Exception e) {
                logger.error(logTag, e.getMessage(), e);
            }
        }

        return socketFactory;
    }

    public synchronized ClientBase initialize(Context context,
                                              String label, String facility,
                                              LazyValue<OkHttpClient> baseOkHttpClient) {
        // The base init runs before the task is queued, so the task sees the base client's state
        // already set.
        super.init(context, label, facility);
        execute(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    SSLSocketFactory factory = getDefaultSocketFactory();
                    // Without a factory the task only logs a warning, leaves callFactory as it was
                    // and still marks the client initialized.
                    if (factory != null) {
                        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                        try {
                            CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode("", ""));
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);

                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            // Loading with null creates an empty in-memory keystore, which must
                            // happen before entries can be added.
                            keyStore.load(null, null);
                            int i = 1;
                            // Aliases count up from "1", so with two certificates the entries are
                            // "1" and "2" and neither overwrites the other.
                            for (String cert : Arrays.asList(StringDecoder.decode("", ""))) {
                                // Decodes the base64 text to DER bytes and wraps them in an okio
                                // buffer stream for the CertificateFactory.
                                InputStream buffer = new Buffer().write(ByteString.decodeBase64(cert)).inputStream();
                                X509Certificate certificate = (X509Certificate) cf.generateCertificate(buffer);
                                keyStore.setCertificateEntry(Integer.toString(i++), certificate);
                            }
                            tmf.init(keyStore);

                            TrustManager[] trustManagers = tmf.getTrustManagers();
                            // OkHttp's sslSocketFactory overload needs exactly one
                            // X509TrustManager; this exception falls outside the catch below,
                            // which handles only GeneralSecurityException and IOException.
                            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                                throw new IllegalStateException(StringDecoder.decode("", "")
                                        + Arrays.toString(trustManagers));
                            }
                            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                            // Client built on first use, trusting only the bundled certificates
                            LazyValue<OkHttpClient> okHttpClient = LazyValues.of(() -> {
                                // With a base client, newBuilder carries over its settings and
                                // only TLS is replaced; otherwise default settings are used.
                                OkHttpClient.Builder clientBuilder = baseOkHttpClient != null ?
                                        baseOkHttpClient.get().newBuilder() :
                                        new OkHttpClient.Builder();
                                return clientBuilder.sslSocketFactory(factory, trustManager).build();
                            });
                            // Each request goes through the lazy client, so the first call builds
                            // it and later calls reuse it.
                            callFactory = request -> okHttpClient.get().newCall(request);
                        } catch (GeneralSecurityException | IOException e) {
                            getLogger().error(getTag(), e.getMessage(), e);
                        }

                    } else {
                        getLogger().warn(getTag(), StringDecoder.decode("", ""));
                    }
                    initialized = true;
                }
            }
        });
        return this;
    }

    public SSLSocketFactory getDefaultSocketFactory() {
        return socketFactoryFrom(defaultBundle);
    }

    /**
     * Passes no base client, so the client is built from a fresh default builder.
     */
    @Override
    public synchronized ClientBase init(Context context,
                                        String label, String facility) {
        return initialize(context, label, facility, null);
    }

    /**
     * Keeps the certificates in insertion order; addCertificate returns the bundle so calls can be
     * chained.
     */
    public static class CertificateBundle {
        public final List<String> certificates = new ArrayList<>();

        public CertificateBundle addCertificate(String base64EncodedDerCertificate) {
            certificates.add(base64EncodedDerCertificate);
            return this;
        }

        /**
         * Builds the same kind of keystore as the setup task, then initializes the SSLContext with
         * no key managers, so no client certificate is offered, and the default SecureRandom.
         * Security and I/O failures are logged and give null.
         */
        public SSLContext buildSslContext() {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            try {
                CertificateFactory cf = CertificateFactory.getInstance(StringDecoder.decode("", ""));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);

                int i = 1;
                for (String cert : certificates) {
                    InputStream buffer = new Buffer()
                            .write(ByteString.decodeBase64(cert))
                            .inputStream();
                    X509Certificate certificate = (X509Certificate) cf.generateCertificate(buffer);
                    keyStore.setCertificateEntry(Integer.toString(i++), certificate);
                }
                tmf.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance(StringDecoder.decode("", ""));
                sslContext.init(null, tmf.getTrustManagers(), null);

                return sslContext;

            } catch (GeneralSecurityException | IOException e) {
                getLogger().error(getTag(), e.getMessage(), e);
                return null;
            }
        }
    }
}
