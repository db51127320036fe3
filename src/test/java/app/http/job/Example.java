/*
 * Runs three GET jobs in turn against a local server that answers every path with a greeting, and
 * with 404 only for /missing. It prints each callback and, at the end, the address store text
 * saved under "host_store". Each job must call back within ten seconds before the next one starts,
 * so the output order follows the paths.
 */
package app.http.job;

import com.sun.net.httpserver.HttpServer;
import com.transsion.core.CoreUtil;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.request.HttpRequestBuilder;

import net.http.request.netty.client.HttpClient2;
import net.rentarex.address.HostStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app: runs jobs against a local server and prints what they got and what was learned.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("server: " + exchange.getRequestMethod() + " " + path);
            byte[] body = ("hello from " + path).getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the response goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        HttpClient2 client = new HttpClient2();
        for (String path : new String[]{"/first", "/second", "/missing"}) {
            // A fresh latch for each job; either callback releases it.
            CountDownLatch done = new CountDownLatch(1);
            String url = "http://localhost:" + server.getAddress().getPort() + path;
            new HttpJob(client, new HttpRequestBuilder("GET").url(url).build(), new HttpCallback() {
                @Override
                public void onSuccess(int statusCode, String url, String body) {
                    System.out.println("onSuccess " + statusCode + " " + url + " " + body);
                    done.countDown();
                }

                @Override
                public void onFailure(int statusCode, String url, String reason) {
                    System.out.println("onFailure " + statusCode + " " + url + " " + reason);
                    done.countDown();
                }
            }).run();
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("no answer for " + url);
            }
        }
        // HostStore sets preferences only in putString, so this line needs a job to have stored
        // something first; otherwise instance or preferences is null.
        System.out.println("host_store " + HostStore.instance.preferences.getString("host_store", ""));
        server.stop(0);
    }
}
