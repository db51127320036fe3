/*
 * Ties a request's connection events to ConnectEventListener and reports errors: the cause is
 * recorded as one event and flushed at once.
 */
package app.http.job;

import com.transsion.http2.Request;

import net.rentarex.address.HostEntry;
import net.rentarex.stats.EventReporter;

/**
 * A job's listener: connection events are learned from, errors are reported.
 */
public abstract class ConnectListenerImpl extends ConnectEventListener {

    public ConnectListenerImpl(Request request, EventReporter reporter, HostEntry addressScores) {
        super(request, reporter, addressScores);
    }

    @Override
    public void handleError(Throwable cause) {
        // String.valueOf writes "null" for a null cause instead of throwing.
        reporter.report("18-error", String.valueOf(cause));
        reporter.flush();
    }
}
