/*
 * Buffers one request's events under a lock and logs them together with its URL.
 */
package net.rentarex.stats;

import com.transsion.http2.Request;
import com.transsion.http2.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a request's events in order and writes them to the log on flush.
 */
public class EventReporter {
    private final Request request;
    private final List<String> events = new ArrayList<>();

    public EventReporter(Request request) {
        this.request = request;
    }

    public synchronized void report(String event, String... values) {
        // For example, report("x", "a", "b") stores "x a b"; with no values it stores "x " with a
        // trailing space.
        events.add(event + " " + String.join(" ", values));
    }

    public synchronized void reportResult(String result) {
        events.add("result " + result);
    }

    public synchronized void flush() {
        // An empty buffer logs nothing; otherwise the list's text, like "[x a b, result ok]", is
        // logged once and then cleared.
        if (!events.isEmpty()) {
            Utils.LOG.i(request.getUrl() + " events " + events);
            events.clear();
        }
    }
}
