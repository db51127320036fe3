/*
 * Chooses the network address for a request's host from the shared AddressManager host list before
 * the task sends it. resolveAddress copies the matching HostEntry into hostGroup once, scores and
 * sorts its IP entries, and pins the best IP when it scores above 0.5. Otherwise it allows one
 * attempt with a null address. hostGroup and fallbackUsed persist across calls, so a second
 * fallback returns false.
 */
package app.http.job;

import com.transsion.http2.request.RequestBuilderBase;
import com.transsion.http2.util.Utils;

import net.rentarex.address.AddressManager;
import net.rentarex.address.HostEntry;
import net.rentarex.address.IpEntry;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Base task with resolve address function.
 */
public abstract class AddressResolveTask implements Runnable {

    /**
     * Null until a call finds a matching host; with no match it stays null and every call goes
     * straight to the fallback.
     */
    public HostEntry hostGroup = null;
    public boolean fallbackUsed = false;//是否已经使用了backUp

    public abstract void cancel(boolean resumable, boolean notifyCallBack);

    public abstract boolean isResumable();

    public void cancel() {
    }

    public boolean resolveAddress(RequestBuilderBase requestBuilder) {
        String host = requestBuilder.uri.getHost();
        if (hostGroup == null) {
            AddressManager addressManager = AddressManager.getInstance();
            // The host list is scanned under the class lock, and the loop never breaks, so when
            // several entries share the host the last one wins.
            synchronized (AddressManager.class) {
                HostEntry match = null;
                for (HostEntry hostEntry : addressManager.hosts) {
                    if (hostEntry.host == null) {
                        continue;
                    }
                    if (hostEntry.host.equals(host)) {
                        match = hostEntry;
                    }
                }
                if (match != null) {
                    hostGroup = new HostEntry(match);
                } else {
                    hostGroup = null;
                }
            }

            if (hostGroup != null) {
                for (IpEntry entry : hostGroup.ipEntries) {
                    if (entry.fromServer) {
                        // Score is roundCheck.bitCount() over 64, e.g. 48 gives 0.75.
                        entry.score = entry.roundCheck.bitCount() * 1.0 / 64;
                    } else {
                        entry.score = entry.roundCheck.bitCount() * 1.0 / 64;
                    }
                }
            }
        }

        if (hostGroup != null) {
            Collections.sort(hostGroup.ipEntries, new Comparator<IpEntry>() {
                @Override
                public int compare(IpEntry ip1, IpEntry ip2) {
                    // Sorts by descending score: ip1 0.75 and ip2 0.5 give 50 - 75 = -25, so ip1
                    // comes first; the int cast makes gaps under 0.01 compare as equal.
                    return (int) (ip2.score * 100 - ip1.score * 100);
                }
            });
            if (hostGroup.ipEntries.size() > 0) {
                Utils.LOG.d(String.format(Locale.ENGLISH, "%s:%s score is %f", hostGroup.host, hostGroup.ipEntries.get(0).ip, hostGroup.ipEntries.get(0).score));
                // Strictly above half: 32 of 64 (0.5) falls through, 33 (about 0.516) is used.
                if (hostGroup.ipEntries.get(0).score > 0.5) {
                    try {
                        InetAddress address = InetAddress.getByAddress(host, Utils.textToNumericFormatV4(hostGroup.ipEntries.get(0).ip));
                        requestBuilder.setAddress(address);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //host解析失败或者score小于系统阈值，使用原本域名解析请求
        if (!fallbackUsed) {
            // A null address leaves the URI host to the normal request path. This path is allowed
            // once per task.
            requestBuilder.setAddress(null);
            fallbackUsed = true;
            return true;
        } else
            return false;
    }

    public abstract void cleanup();
}
