/*
 * Keeps a process-wide table of host names, their candidate IP addresses and each address's recent
 * success history. The table is saved as JSON in shared preferences and sent periodically to a
 * gateway endpoint, whose reply refreshes it. getInstance creates the single instance; its
 * constructor loads the stored JSON, and getInstance then makes sure the two built-in hosts each
 * have a default address. report uploads a summary at most once per intervalHours and only while
 * no other upload is in flight. A successful reply marks the returned addresses as
 * server-provided, resets their history, updates the interval and ends with save(true). The
 * AddressManager class lock guards host-list edits, save and the merging of the reply, while the
 * requesting flag guards the single outstanding upload.
 */
package net.rentarex.address;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.gateway.GateWay;
import com.transsion.http2.HttpClient;
import com.transsion.http2.Request;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.util.Utils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;

import java.math.BigInteger;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressManager {

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the lock on every call,
     * and the second check inside the lock keeps two threads from both constructing.
     */
    public static AddressManager getInstance() {

        if (INSTANCE == null) {

            synchronized (AddressManager.class) {

                if (INSTANCE == null) {

                    INSTANCE = new AddressManager();
                    // These run after load(), and addIp only adds a missing address, so an entry
                    // restored from storage keeps its counters and history.
                    INSTANCE.getOrAddHost("test.backend.example").addIp("203.0.113.3", 443);
                    INSTANCE.getOrAddHost("backend.example").addIp("203.0.113.3", 443);
                }
            }
        }
        return INSTANCE;
    }


    /**
     * volatile so that a thread seeing a non-null value outside the lock also sees the fully
     * constructed object.
     */
    private static volatile AddressManager INSTANCE = null;


    public CopyOnWriteArrayList<HostEntry> hosts;
    /**
     * Wall-clock millis of the last successful report; 0 means never, so the first report passes
     * the interval check.
     */
    public long lastUpload;
    /**
     * Minimum hours between reports; starts at 5, then is overwritten by stored JSON and by every
     * server reply.
     */
    public int intervalHours;
    /**
     * True while an upload is in flight; set just before sending and cleared in both callbacks.
     */
    public AtomicBoolean requesting;


    /**
     * Defaults are set before load() so that an empty or unreadable store leaves them in place; a
     * parse error partway through can leave the interval and lastUpload restored but only some
     * hosts added.
     */
    public AddressManager() {
        requesting = new AtomicBoolean(false);
        lastUpload = 0;
        intervalHours = 5;
        hosts = new CopyOnWriteArrayList<>();
        load();
    }

    /**
     * Serializes, under the class lock, the interval, lastUpload and every host with each
     * address's port, counters, history and server flag into one JSON string. Any exception is
     * printed and swallowed, including one thrown by report() when reportImmediate is true.
     */
    public void save(boolean reportImmediate) {
        synchronized (AddressManager.class) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("interval", intervalHours);
                jo.put("last_upload", lastUpload);

                JSONArray ja = new JSONArray();
                for (HostEntry h : hosts) {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("host", h.host);
                    JSONArray ja2 = new JSONArray();
                    for (IpEntry i : h.ipEntries) {
                        JSONObject jo3 = new JSONObject();
                        jo3.put("ip", i.ip);
                        jo3.put("port", i.port);
                        jo3.put("successCount", i.successCount);
                        jo3.put("failCount", i.failCount);
                        // The history is written as hex, and load parses it back with radix 16;
                        // the score field is not among the saved values.
                        jo3.put("round_check", i.roundCheck.toString(16));
                        jo3.put("from_server", i.fromServer);
                        ja2.put(jo3);
                    }
                    jo2.put("ips", ja2);
                    ja.put(jo2);
                }
                jo.put("data", ja);
                String result = jo.toString();
                Utils.LOG.d("Save string is " + result);

                HostStore.edit(CoreUtil.getContext()).putString("host_store", result);
                if (reportImmediate) {
                    report();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the entry whose host string matches exactly, or appends a new empty one; the class
     * lock stops two callers of this method from adding the same host twice.
     */
    public HostEntry getOrAddHost(String host) {
        synchronized (AddressManager.class) {
            for (HostEntry h : hosts) {
                if (h.host.equals(host)) {
                    return h;
                }
            }
            HostEntry h = new HostEntry(host);
            hosts.add(h);
            return h;
        }
    }

    /**
     * Gets or creates the HostStore singleton under its own class lock and fills in its
     * preferences on first use. A missing context, missing preferences or a read exception all end
     * up as an empty string, which leaves the defaults untouched.
     */
    public final void load() {
        String result;
        Context context = CoreUtil.getContext();
        HostStore store;
        synchronized (HostStore.class) {
            if (HostStore.instance == null) {
                HostStore.instance = new HostStore(context);
            }
            store = HostStore.instance;
        }
        Context storeContext = store.context;
        if (storeContext != null) {
            if (store.preferences == null) {
                store.preferences = store.getPreferences(storeContext);
            }
            SharedPreferences preferences = store.preferences;
            if (preferences != null) {
                try {
                    result = preferences.getString("host_store", "");
                } catch (Exception e) {
                    Log.e("GateWay", Log.getStackTraceString(e));
                    result = "";
                }
            } else {
                result = "";
            }
        } else {
            result = "";
        }

        // Hosts are appended without checking for an existing name, so this depends on the list
        // being empty, as it is when the constructor calls it.
        if (!TextUtils.isEmpty(result)) {

            try {
                JSONObject jo = new JSONObject(result);
                intervalHours = jo.getInt("interval");
                lastUpload = jo.getLong("last_upload");
                JSONArray ja = jo.getJSONArray("data");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo2 = (JSONObject) ja.get(i);
                    HostEntry h = new HostEntry(jo2.getString("host"));

                    JSONArray ja2 = jo2.getJSONArray("ips");
                    for (int j = 0; j < ja2.length(); j++) {
                        JSONObject jo3 = (JSONObject) ja2.get(j);
                        IpEntry ipEntry = new IpEntry(jo3.getString("ip"), jo3.getInt("port"));
                        ipEntry.failCount = jo3.getInt("failCount");
                        ipEntry.successCount = jo3.getInt("successCount");
                        ipEntry.roundCheck = new BigInteger(jo3.getString("round_check"), 16);
                        ipEntry.fromServer = jo3.getBoolean("from_server");
                        h.ipEntries.add(ipEntry);
                    }
                    hosts.add(h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without doing anything unless no upload is in flight, the interval has passed and
     * the core is initialized. Example: with intervalHours 5 the gap must exceed 5 × 3600000 =
     * 18000000 ms.
     */
    public final void report() throws Exception {

        if (!requesting.get()) {


            if (System.currentTimeMillis() - lastUpload > intervalHours * 3600000L) {
                if (CoreUtil.isInit()) {

                    JSONArray ja = new JSONArray();
                    for (HostEntry h : hosts) {
                        JSONObject jo = new JSONObject();
                        jo.put("domain", h.host);

                        JSONArray ja2 = new JSONArray();
                        JSONObject jo3 = new JSONObject();

                        // The country code starts as the value from getCountryZipCode and is
                        // replaced by the mapped, upper-cased country when an MCC is available; it
                        // is worked out again for every host.
                        String mccString = Utils.getCountryZipCode(CoreUtil.getContext());

                        if (!TextUtils.isEmpty(Utils.getMcc())) {
                            Integer mcc = Integer.parseInt(Utils.getMcc());
                            Integer.parseInt(Utils.getMnc());
                            mccString =
                                    CountryCodes.mccToCountry.get(mcc)
                                            .toUpperCase(Locale.ENGLISH);
                        }
                        jo3.put("gecCode", mccString);

                        JSONArray ja3 = new JSONArray();
                        for (IpEntry ipEntry : h.ipEntries) {
                            // recentDnsAnswer lists addresses not supplied by the server that have
                            // at least one success among their last 64 outcomes, each scored by
                            // its count of success bits. Example: a new entry starts with 64 set
                            // bits, and one failure shifts in a 0 and drops the top bit, leaving a
                            // score of 63.
                            if (!ipEntry.fromServer && ipEntry.roundCheck.bitCount() > 0) {
                                JSONObject jo5 = new JSONObject();
                                jo5.put("ip", ipEntry.ip);
                                jo5.put("score", ipEntry.roundCheck.bitCount());
                                ja3.put(jo5);
                            }
                        }
                        jo3.put("recentDnsAnswer", ja3);

                        JSONArray ja4 = new JSONArray();
                        for (IpEntry ipEntry : h.ipEntries) {
                            // error lists server-supplied addresses whose last 64 outcomes were
                            // all failures, each with score 0.
                            if (ipEntry.fromServer) {
                                if (ipEntry.roundCheck.bitCount() == 0) {
                                    JSONObject jo4 = new JSONObject();
                                    jo4.put("ip", ipEntry.ip);
                                    jo4.put("score", 0);
                                    ja4.put(jo4);
                                }
                            }
                        }
                        jo3.put("error", ja4);

                        ja2.put(jo3);
                        jo.put("list", ja2);

                        ja.put(jo);
                    }
                    String request = ja.toString();

                    Utils.LOG.d("Report data " + request);

                    String api = "/gateway/address/report";
                    if (GateWay.isIsTest()) {
                        api = "test.backend.example" + api;
                    } else {
                        api = "backend.example" + api;
                    }
                    api = "https://" + api;
                    // Set before sending so that any report call arriving meanwhile returns at the
                    // first check.
                    requesting.set(true);

                    Request r = HttpClient.post(CoreUtil.getContext())
                            .setBody(request)
                            .url(api)
                            .log(false)
                            .tag(api)
                            .build();

                    // The headers the builder produced are cleared and replaced with JSON headers;
                    // Content-Length is set from the string's length in chars.
                    HttpHeaders hds = r.getHeaders();
                    hds.clear();
                    hds.add(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
                    hds.add(HttpHeaderNames.ACCEPT_CHARSET, "UTF-8");
                    hds.add(HttpHeaderNames.CONTENT_LENGTH, request.length());
                    hds.add(HttpHeaderNames.ACCEPT, "application/json");

                    GateWay.execute(r, new HttpCallback() {
                        @Override
                        public void onSuccess(int statusCode, String url, String body) {
                            // Cleared first so that a later report can run even if parsing the
                            // reply fails.
                            requesting.set(false);


                            // Set before the body is parsed, so even a malformed reply postpones
                            // the next report by a full interval.
                            lastUpload = System.currentTimeMillis();
                            synchronized (AddressManager.class) {
                                try {
                                    // Every server flag is cleared before the merge, so only
                                    // addresses named in this reply end up flagged as coming from
                                    // the server.
                                    for (HostEntry h : hosts) {
                                        for (IpEntry ipEntry : h.ipEntries) {
                                            ipEntry.fromServer = false;
                                        }
                                    }
                                    JSONArray ja = new JSONArray(body);
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject jo2 = (JSONObject) ja.get(i);
                                        String hostString = jo2.getString("domain");
                                        // Each domain object overwrites intervalHours, so the
                                        // value in the last object of the reply wins.
                                        intervalHours = jo2.getInt("intervalHours");
                                        // getOrAddHost takes the same class lock already held
                                        // here; Java monitors are reentrant, so this does not
                                        // block.
                                        HostEntry host = getOrAddHost(hostString);
                                        JSONArray ja2 = (JSONArray) jo2.get("list");
                                        for (int j = 0; j < ja2.length(); j++) {
                                            JSONObject jo3 = ja2.getJSONObject(j);
                                            jo3.getString("gecCode");
                                            JSONArray ja3 = jo3.getJSONArray("healthList");
                                            for (int k = 0; k < ja3.length(); k++) {
                                                String ip = ja3.getString(k);
                                                // Only IPv4-looking entries (three dots once digits are removed) are accepted.
                                                if (ip.replaceAll("\\d", "").length() == 3) {

                                                    // An existing address keeps its counters, and a new
                                                    // one gets port 443. In both cases the history is
                                                    // reset from roundCheckHex, which the IpEntry
                                                    // constructors set to 16 f digits, meaning all 64
                                                    // bits set.
                                                    IpEntry ipEntry = host.findIp(ip);

                                                    if (ipEntry == null) {
                                                        ipEntry = new IpEntry(ip, 443);
                                                        host.ipEntries.add(ipEntry);
                                                    }
                                                    ipEntry.roundCheck = new BigInteger(ipEntry.roundCheckHex, 16);
                                                    ipEntry.fromServer = true;
                                                }
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Saves the merged table and calls report again; with a positive
                            // intervalHours that call returns at the interval check, because
                            // lastUpload was just set.
                            save(true);
                        }

                        @Override
                        public void onFailure(int statusCode, String url, String reason) {
                            // A failure only clears the flag and leaves lastUpload unchanged, so
                            // the next report call retries immediately.
                            requesting.set(false);
                        }
                    });
                }
            }
        }

    }

}
