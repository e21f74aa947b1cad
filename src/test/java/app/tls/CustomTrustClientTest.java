/*
 * Robolectric tests of CustomTrustClient that check one instance per normalized key, that init
 * runs and a real HTTP call succeeds, and that bad certificate input gives null and logs an error.
 * Log output is read back through ShadowLog, filtered by the class's tag.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomTrustClientTest {
    /**
     * True if any captured entry under the client's tag has the given priority, such as Log.WARN
     * or Log.ERROR.
     */
    private static boolean logged(int type) {
        return ShadowLog.getLogsForTag(CustomTrustClient.getTag()).stream().anyMatch(item -> item.type == type);
    }

    @Test
    public void oneClientPerNormalizedKey() {
        // " Api " trims and lower-cases to "api", so both keys must give the same instance.
        assertSame(CustomTrustClient.getInstance(" Api "), CustomTrustClient.getInstance("api"));
        assertNotSame(CustomTrustClient.getInstance("api"), CustomTrustClient.getInstance("other"));
        // A null key is expected to map to the default instance.
        assertSame(CustomTrustClient.getInstance(null), CustomTrustClient.getDefaultInstance());
    }

    @Test
    public void startsAndSendsCalls() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back later to build the request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CustomTrustClient client = CustomTrustClient.getInstance("start");
            client.init(RuntimeEnvironment.getApplication(), "label", "facility");
            CountDownLatch latch = new CountDownLatch(1);
            // The executor has one thread and runs tasks in order, so once this task counts down,
            // any work init queued before it has finished.
            client.execute(latch::countDown);
            assertTrue(latch.await(30, TimeUnit.SECONDS));

            assertTrue(client.initialized);
            // Init is expected to have logged at least one warning under the client's tag.
            assertTrue(logged(Log.WARN));
            Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            try (Response response = client.callFactory.newCall(request).execute()) {
                assertEquals("hello", response.body().string());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bundleErrorPathsGiveNull() {
        // An empty certificate string is expected to give a null SSL context and to log an error.
        assertNull(new CustomTrustClient.CertificateBundle().addCertificate("").buildSslContext());
        assertTrue(logged(Log.ERROR));
        // A null input to socketFactoryFrom is expected to give null.
        assertNull(CustomTrustClient.getInstance("bundle").socketFactoryFrom(null));
    }
}
