/*
 * Exercises the library end to end under Robolectric. It covers jobs against a local HttpServer
 * whose status and blocking can be switched per test, address choosing and learning from
 * connection events, saving and loading the address store, health reporting, and request parsing
 * and copying. Outcomes land in a queue as one-line strings, so each test can wait for them and
 * compare them in order. setUp clears the shared HostStore instance and learned localhost entries,
 * since static state can outlive a test.
 */
package app.http.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.transsion.core.CoreUtil;
import com.transsion.gateway.GateWay;
import com.transsion.http2.Request;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.request.HttpRequestBuilder;
import com.transsion.http2.request.RequestBuilderBase;
import com.transsion.http2.uri.Uri;

import net.http.request.netty.NettyResponse;
import net.http.request.netty.client.HttpClient2;
import net.rentarex.BodyPartBase;
import net.rentarex.NameValuePair;
import net.rentarex.address.AddressManager;
import net.rentarex.address.HostEntry;
import net.rentarex.address.HostStore;
import net.rentarex.address.IpEntry;
import net.rentarex.stats.EventReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private HttpServer server;
    /**
     * Counts the requests the server handled; used to check retries, and that a cancelled job is
     * not resent.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The status every response gets; volatile because the server thread reads what the test
     * thread set.
     */
    private volatile int status = 200;
    /**
     * Released by the test or by tearDown; while hold is on, each server call waits on it for up
     * to five seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold = false;
    /**
     * Each outcome becomes "success" or "failure" with status, URL and text; the queue lets the
     * test thread wait for answers made on client threads.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final HttpCallback recorder = new HttpCallback() {
        @Override
        public void onSuccess(int statusCode, String url, String body) {
            results.add("success " + statusCode + " " + url + " " + body);
        }

        @Override
        public void onFailure(int statusCode, String url, String reason) {
            results.add("failure " + statusCode + " " + url + " " + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // Drops the singleton so the new test's application context is used, not one from an
        // earlier test.
        HostStore.instance = null;
        // Forgets addresses learned for localhost in earlier tests, which would otherwise change
        // how the next job connects.
        AddressManager.getInstance().hosts.removeIf(h -> h.host.equals("localhost"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (hold) {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = "hi".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/path";
    }

    private HttpJob job(HttpClient2 client, String url) {
        return new HttpJob(client, new HttpRequestBuilder("GET").url(url).build(), recorder);
    }

    private String next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static IpEntry ip(String ip, String history, boolean fromServer) {
        // Uses port 80 and reads the history as a hexadecimal number, so tests can state an
        // entry's past directly.
        IpEntry entry = new IpEntry(ip, 80);
        entry.roundCheck = new BigInteger(history, 16);
        entry.fromServer = fromServer;
        return entry;
    }

    @Test
    public void sendSucceedsThenUsesLearnedAddress() throws Exception {
        HttpClient2 client = new HttpClient2();
        job(client, url()).run();
        assertEquals("success 200 " + url() + " hi", next());
        HttpJob second = job(client, url());
        second.run();
        assertEquals("success 200 " + url() + " hi", next());
        assertFalse(second.fallbackUsed);
        assertEquals("127.0.0.1", second.hostGroup.ipEntries.get(0).ip);
    }

    /**
     * With a stored address for localhost and a 404 server, the job is expected to try twice, for
     * two hits, before reporting failure 404. A port with no listener should then fail with status
     * -1.
     */
    @Test
    public void failureRetriesOnSystemDnsThenReports() throws Exception {
        AddressManager.getInstance().getOrAddHost("localhost").addIp("127.0.0.1", 80);
        status = 404;
        HttpClient2 client = new HttpClient2();
        job(client, url()).run();
        assertTrue(next().startsWith("failure 404 " + url() + " "));
        assertEquals(2, hits.get());

        // Opening and closing a socket on port 0 yields a local port that nothing listens on, so
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        job(client, "http://localhost:" + closed.getLocalPort() + "/").run();
        assertTrue(next().startsWith("failure -1 "));
    }

    @Test
    public void cancelReportsManualCancelAndNothingElse() throws Exception {
        hold = true;
        HttpJob job = job(new HttpClient2(), url());
        job.run();
        // Waits up to five seconds, 100 times 50 ms, until the server has the request.
        for (int i = 0; i < 100 && hits.get() == 0; i++) {
            Thread.sleep(50);
        }
        job.cancel(false, true);
        // A manual cancel is reported as a failure with status 0 and the reason "manual cancel!".
        assertEquals("failure 0 " + url() + " manual cancel!", next());
        release.countDown();
        // No second outcome within a second and only one hit: nothing is retried or reported after
        // the cancel.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        assertEquals(1, hits.get());
    }

    @Test
    public void resolveAddressTakesBestScoreAboveHalf() throws Exception {
        HostEntry good = AddressManager.getInstance().getOrAddHost("choose.test");
        good.ipEntries.clear();
        good.ipEntries.add(ip("127.0.0.2", "ffffffffffff", false));
        good.ipEntries.add(ip("127.0.0.3", "ffffffffffffffff", true));
        HttpJob job = job(null, "http://choose.test/");
        RequestBuilderBase builder = new HttpRequestBuilder(job.request);
        assertTrue(job.resolveAddress(builder));
        assertEquals("127.0.0.3", builder.address.getHostAddress());
        assertFalse(job.fallbackUsed);

        HostEntry half = AddressManager.getInstance().getOrAddHost("half.test");
        half.ipEntries.clear();
        half.ipEntries.add(ip("127.0.0.4", "ffffffff", false));
        job = job(null, "http://half.test/");
        // Starts pinned to loopback, to show that resolveAddress clears an address it does not
        // choose.
        builder = new HttpRequestBuilder(job.request).setAddress(InetAddress.getLoopbackAddress());
        assertTrue(job.resolveAddress(builder));
        // With the single entry's history, true is expected to be returned while no address is
        // pinned.
        assertNull(builder.address);
        assertFalse(job.resolveAddress(builder));
    }

    /**
     * A listener whose response callbacks only continue, so just the inherited connection-event
     * handling is under test.
     */
    private ConnectListenerImpl listener(String url, HostEntry scores) {
        Request request = new HttpRequestBuilder("GET").url(url).build();
        return new ConnectListenerImpl(request, new EventReporter(request), scores) {
            @Override
            public NextAction onStatusReceived(NettyResponse nettyResponse) {
                return NextAction.CONTINUE;
            }

            @Override
            public NextAction onHeadersReceived(HttpHeaders headers) {
                return NextAction.CONTINUE;
            }

            @Override
            public NextAction onBodyPartReceived(BodyPartBase bodyPart) {
                return NextAction.CONTINUE;
            }

            @Override
            public NextAction onTrailingHeadersReceived(HttpHeaders headers) {
                return NextAction.CONTINUE;
            }

            @Override
            public void onThrowable(Throwable t) {
            }

            @Override
            public Object onCompleted() {
                return null;
            }
        };
    }

    /**
     * Feeds connection events in by hand and checks what the listener learns for the host and how
     * the separate score entry moves.
     */
    @Test
    public void eventsTeachAddressesAndScores() throws Exception {
        AddressManager.getInstance().hosts.removeIf(h -> h.host.equals("events.test"));
        HostEntry scores = new HostEntry("events.test");
        scores.addIp("127.0.0.5", 80);
        scores.ipEntries.get(0).score = 1.0;
        ConnectListenerImpl listener = listener("http://events.test/", scores);
        InetSocketAddress v4 = new InetSocketAddress(InetAddress.getByName("127.0.0.5"), 80);
        InetSocketAddress v6 = new InetSocketAddress(InetAddress.getByName("::1"), 80);
        // A duplicate IPv4 address and an IPv6 address, then the IPv4 address again: one entry is
        // expected, so repeats add nothing.
        listener.onResolveSuccess("events.test", Arrays.asList(v4, v6, v4));
        listener.onResolveSuccess("events.test", Arrays.asList(v4));
        assertEquals(1, listener.host.ipEntries.size());

        listener.onConnectStart(v4);
        // The score entry is a separate HostEntry from the one the listener learns into, so both
        // are checked.
        listener.onConnectFailure(v4, new ConnectException("refused"));
        IpEntry learned = listener.host.findIp("127.0.0.5");
        assertEquals("fffffffffffffffe", learned.roundCheck.toString(16));
        assertEquals(1, learned.failCount);
        assertEquals(0.4, scores.ipEntries.get(0).score, 1e-9);

        // A cancellation is expected to leave the counts and the score untouched.
        listener.onFailure(new CancellationException());
        assertEquals(1, learned.failCount);
        assertEquals(0.4, scores.ipEntries.get(0).score, 1e-9);

        // After a TLS success, a failure whose message holds 404 is still expected to lower the
        // score.
        scores.ipEntries.get(0).score = 1.0;
        listener.onTlsHandshakeSuccess(null);
        listener.onFailure(new IOException("Not Found 404"));
        assertEquals(0.4, scores.ipEntries.get(0).score, 1e-9);
    }

    /**
     * Round trip through the preferences: a saved host, its counters, history and source, and the
     * interval and upload time are read back by a new manager.
     */
    @Test
    public void storeSavesAndLoadsBack() throws Exception {
        AddressManager manager = new AddressManager();
        manager.hosts.clear();
        manager.getOrAddHost("store.test").ipEntries.add(ip("127.0.0.6", "f0", true));
        manager.hosts.get(0).ipEntries.get(0).successCount = 3;
        manager.hosts.get(0).ipEntries.get(0).failCount = 4;
        manager.intervalHours = 7;
        manager.lastUpload = 1234;
        manager.save(false);

        AddressManager loaded = new AddressManager();
        assertEquals(7, loaded.intervalHours);
        assertEquals(1234, loaded.lastUpload);
        IpEntry entry = loaded.hosts.get(0).findIp("127.0.0.6");
        assertEquals("store.test", loaded.hosts.get(0).host);
        assertEquals(80, entry.port);
        assertEquals(3, entry.successCount);
        assertEquals(4, entry.failCount);
        assertEquals("f0", entry.roundCheck.toString(16));
        assertTrue(entry.fromServer);

        // Raw stored text in which host b has no ips key; loading keeps only a, so c after it is
        // not loaded either.
        HostStore.edit(CoreUtil.getContext()).putString("host_store", "{\"interval\":1,\"last_upload\":2,\"data\":"
                + "[{\"host\":\"a\",\"ips\":[]},{\"host\":\"b\"},{\"host\":\"c\",\"ips\":[]}]}");
        loaded = new AddressManager();
        assertEquals(1, loaded.hosts.size());
        assertEquals("a", loaded.hosts.get(0).host);
    }

    /**
     * Reports four addresses with mixed histories and sources, reads the sent JSON back from the
     * log, and checks the answer applied to the entries.
     */
    @Test
    public void reportSendsHealthAndAppliesAnswer() throws Exception {
        TelephonyManager telephony = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(telephony).setSimOperator("46001");
        Shadows.shadowOf(telephony).setSimCountryIso("hk");
        AddressManager manager = new AddressManager();
        manager.hosts.clear();
        manager.lastUpload = 0;
        HostEntry host = manager.getOrAddHost("report.test");
        host.ipEntries.add(ip("127.0.0.7", "1", false));
        host.ipEntries.add(ip("127.0.0.8", "0", false));
        host.ipEntries.add(ip("127.0.0.9", "0", true));
        host.ipEntries.add(ip("127.0.0.10", "1", true));
        ShadowLog.clear();
        manager.report();

        JSONObject sent = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("http2")) {
            if (item.msg.startsWith("Report data ")) {
                // 12 is the length of "Report data ", so the rest is the JSON array; the last
                // matching line wins.
                sent = new JSONArray(item.msg.substring(12)).getJSONObject(0).getJSONArray("list").getJSONObject(0);
            }
        }
        assertEquals("CN", sent.getString("gecCode"));
        assertEquals("[{\"ip\":\"127.0.0.7\",\"score\":1}]", sent.getJSONArray("recentDnsAnswer").toString());
        assertEquals("[{\"ip\":\"127.0.0.9\",\"score\":0}]", sent.getJSONArray("error").toString());

        IpEntry healthy = host.findIp("127.0.0.7");
        assertTrue(healthy.fromServer);
        assertEquals("ffffffffffffffff", healthy.roundCheck.toString(16));
        assertFalse(host.findIp("127.0.0.10").fromServer);
        assertEquals(GateWay.intervalHours, manager.intervalHours);
        assertTrue(System.currentTimeMillis() - manager.lastUpload < 60000);

        ShadowLog.clear();
        // Right after an upload, a second report is expected to log nothing.
        manager.report();
        assertTrue(ShadowLog.getLogsForTag("http2").isEmpty());
    }

    /**
     * Builds the same POST request two ways, through the builder and through the RequestImpl
     * constructor, and expects identical query parsing, text form and copying.
     */
    @Test
    public void requestsDescribeThemselves() throws Exception {
        HttpHeaders headers = new DefaultHttpHeaders().add("X-A", "1");
        List<NameValuePair> form = Arrays.asList(new NameValuePair("f", "v"));
        // The query pieces are "a=1", an empty piece, "b", "flag", "=x", "a=" and "a=b=c".
        String url = "http://q.test/p?a=1&&b&flag&=x&a=&a=b=c";
        RequestBuilderBase builder = new HttpRequestBuilder("POST").url(url);
        builder.headers = headers;
        builder.formParams = form;
        Request[] requests = {builder.build(), new net.rentarex.RequestImpl("POST", Uri.create(url), null, false, null,
                null, headers, null, null, null, null, null, null, form, null, null, null, null, 0, 0, 0, null, null, null, null)};
        for (Request request : requests) {
            StringBuilder params = new StringBuilder();
            for (NameValuePair pair : request.getQueryParams()) {
                params.append(pair.name).append('|').append(pair.value).append(' ');
            }
            // Each piece becomes one pair, empty ones too. A piece is split at the first "=" only
            // when that is not its first character, so "=x" is a name with a null value, and
            // "a=b=c" gives a and "b=c".
            assertEquals("a|1 |null b|null flag|null =x|null a| a|b=c ", params.toString());
            assertEquals(url + "\tPOST\theaders:\tX-A:1\tformParams:\tf:v", request.toString());
            // Copying via toBuilder with a new address changes only the address, so the text form
            // stays the same.
            Request moved = request.toBuilder().setAddress(InetAddress.getLoopbackAddress()).build();
            assertEquals(InetAddress.getLoopbackAddress(), moved.getAddress());
            assertEquals(request.toString(), moved.toString());
        }
        assertTrue(new HttpRequestBuilder("GET").url("http://q.test/p").build().getQueryParams().isEmpty());
    }
}
