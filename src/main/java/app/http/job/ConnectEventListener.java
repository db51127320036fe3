/*
 * Records the outcome of each stage of a request's connection (resolving, connecting, TLS
 * handshaking, sending) by logging it and, for several stages, reporting it to the EventReporter.
 * The resolve, connect, channel, handshake and failure callbacks also update two HostEntry
 * records. The host entry, fetched or created through AddressManager for the request URI's host,
 * gains resolved IPs and per-IP success or failure records and is then saved. The optional
 * addressScores entry has the score of the dialled IP adjusted. currentIp, set in onConnectStart,
 * links later handshake and failure callbacks to that IP, so those callbacks expect onConnectStart
 * to have run first.
 */
package app.http.job;

import com.transsion.http2.Request;
import com.transsion.http2.util.Utils;

import net.rentarex.ConnectListener;
import net.rentarex.Connection;
import net.rentarex.address.AddressManager;
import net.rentarex.address.HostEntry;
import net.rentarex.address.IpEntry;
import net.rentarex.stats.EventReporter;
import net.rentarex.transport.message.RequestWrapper;

import io.netty.channel.Channel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLSession;

/**
 * Turns connection lifecycle events into log lines, reporter events and per-IP success or failure
 * records. Each failure path lowers the current IP's score by 0.6 and each success path raises it
 * by 0.6, up to 1, so an attempt that connects and then fails still drops its IP below 0.5.
 */
public abstract class ConnectEventListener implements ConnectListener<Connection> {
  public final Request request;
  public final EventReporter reporter;
  public HostEntry host = null;
  /**
   * May be null, in which case every score update below is skipped.
   */
  public HostEntry addressScores = null;
  /**
   * Holds the IP passed to the latest onConnectStart, and is read by the scoring, handshake and
   * failure callbacks.
   */
  public String currentIp = "";

  public ConnectEventListener(Request request, EventReporter reporter, HostEntry addressScores) {
    this.reporter = reporter;
    this.request = request;
    host = AddressManager.getInstance().getOrAddHost(request.getUri().getHost());
    this.addressScores = addressScores;
  }

  @Override
  public void onResolveStart(String host) {
    Utils.LOG.i("Begin to resolve host " + host);
    reporter.report("11-Host2IP", host);
  }

  @Override
  public void onResolveSuccess(String host, List<InetSocketAddress> addrs) {
    Utils.LOG.i(host + " is resolved to  " + addrs);
    reporter.report("12-Host2IP-S", host, addrs.toString());
    HostEntry h = this.host;
    // The lock is on the class object, so every listener instance takes the same lock and the
    // check-then-add below cannot interleave across listeners.
    synchronized (HostEntry.class) {
      // 是否需要删除多余的地址? 还是保留?
      for (InetSocketAddress addr: addrs) {
        boolean existed = false;
        for (IpEntry entry: h.ipEntries) {
          if (entry.ip.equals(addr.getAddress().getHostAddress())) {
            existed = true;
            break;
          }
        }

        if (!existed) {
          String ip = addr.getAddress().getHostAddress();
          if (ip != null && ip.replaceAll("\\d", "").length() == 3)  { // 过滤掉ipv6
            h.ipEntries.add(new IpEntry(ip, addr.getPort()));
          }
        }
      }
    }
  }

  @Override
  public void onResolveFailure(String host, Throwable cause) {
    Utils.LOG.e(host + " is resolved failed, reason is " + cause.getMessage());
    reporter.report("13-Host2IP-F", host, cause.getMessage());
  }

  @Override
  public void onConnectStart(InetSocketAddress address) {
    Utils.LOG.i("Begin to connect, address is " + address);
    reporter.report("14-Connect", address.toString());
    currentIp = address.getAddress().getHostAddress();

    reporter.flush();
  }

  @Override
  public void onConnectSuccess(InetSocketAddress address, Channel channel) {
    Utils.LOG.i("Connect is successful, address is " + address);
    reporter.report("15-Connect-S", address.toString());
    reporter.reportResult("success");
  }

  @Override
  public void onConnectFailure(InetSocketAddress address, Throwable cause) {
    Utils.LOG.e("Connect is failed, address is " + address + ", reason is " + cause.getMessage());
    reporter.report("16-Connect-F", address.toString(), cause.getMessage());
    reporter.reportResult(cause.getMessage());

    // The host record uses the failing address argument, while the score below uses currentIp from
    // onConnectStart.
    host.recordFailure(address.getAddress().getHostAddress());
    AddressManager.getInstance().save(false);
    if (addressScores != null) {
      IpEntry entry = addressScores.findIp(currentIp);
      if (entry != null) {
        // There is no lower bound: a score of 1.0 drops to 0.4, and a second failure takes it to
        // -0.2.
        entry.score -= 0.6;
      }
    }
  }

  @Override
  public void onPoolLookup() {
    Utils.LOG.i("Attempt to get channel from pool");
  }

  @Override
  public void onChannelReady(Channel channel) {
    Utils.LOG.i("Send request with open channel " + channel);
    // The channel must be a NioSocketChannel, otherwise this cast throws ClassCastException before
    // anything is recorded.
    NioSocketChannel nioSocketChannel = (NioSocketChannel) channel;
    // Registers the IP actually connected to with the host entry, including the case where the
    // channel came from the pool and was not resolved here.
    host.addIp(nioSocketChannel.remoteAddress().getAddress().getHostAddress(), nioSocketChannel.remoteAddress().getPort());

    host.recordSuccess(nioSocketChannel.remoteAddress().getAddress().getHostAddress());
    if (addressScores != null) {
      IpEntry entry = addressScores.findIp(currentIp);
      if (entry != null) {
        // Capped at 1: a score of 0.9 becomes 1, not 1.5.
        entry.score = Math.min(entry.score + 0.6, 1);
      }
    }
    AddressManager.getInstance().save(true);
  }

  @Override
  public void onChannelOffered(Channel channel) {
    Utils.LOG.i("Offer channel to pool " + channel);
  }

  @Override
  public void onRequestSend(RequestWrapper request) {
    Utils.LOG.i("Send request " + request.nettyRequest.headers());
    reporter.report("17-req-send", request.nettyRequest.headers().entries().toString());
  }

  @Override
  public void onRetry() {
    Utils.LOG.w("retry!!");
  }

  @Override
  public void onTlsHandshakeStart() {
    Utils.LOG.i("onTlsHandshakeAttempt");
  }

  @Override
  public void onTlsHandshakeSuccess(SSLSession session) {
    Utils.LOG.i("onTlsHandshakeSuccess");
    host.recordSuccess(currentIp);
    if (addressScores != null) {
      IpEntry entry = addressScores.findIp(currentIp);
      if (entry != null) {
        entry.score = Math.min(entry.score + 0.6, 1);
      }
    }
    AddressManager.getInstance().save(true);
  }

  @Override
  public void onTlsHandshakeFailure(Throwable cause) {
    Utils.LOG.i("onTlsHandshakeFailure " + cause.getMessage());

    host.recordFailure(currentIp);

    if (addressScores != null) {
      IpEntry entry = addressScores.findIp(currentIp);
      if (entry != null) {
        entry.score -= 0.6;
      }
    }
    AddressManager.getInstance().save(false);
  }

  @Override
  public void onFailure(Throwable cause) {
    // 被取消的不统计
    if (cause instanceof CancellationException) {
      return;
    }

    // The score drops before handleError runs, and the host failure is recorded and saved only
    // after handleError returns, so an exception thrown there skips both.
    if (addressScores != null) {
      IpEntry entry = addressScores.findIp(currentIp);
      if (entry != null) {
        entry.score -= 0.6;
      }
    }
    handleError(cause);
    host.recordFailure(currentIp);
    AddressManager.getInstance().save(false);
  }

  /**
   * Called only from onFailure, for causes other than CancellationException.
   */
  public abstract void handleError(Throwable cause);
}
