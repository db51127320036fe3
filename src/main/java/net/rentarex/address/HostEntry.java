/*
 * Holds one host name with its list of candidate addresses and records each address's request
 * outcomes. addIp and findIp match the IP string exactly under a lock on the HostEntry class,
 * which all instances share. recordSuccess and recordFailure bump a counter and push one bit into
 * the address's 64-bit history, and do nothing when the IP is unknown.
 */
package net.rentarex.address;

import java.util.concurrent.CopyOnWriteArrayList;

public class HostEntry {
    public String host;
    public CopyOnWriteArrayList<IpEntry> ipEntries;

    public HostEntry(String host) {
        ipEntries = new CopyOnWriteArrayList<>();
        this.host = host;
    }

    /**
     * Copies each address through the IpEntry copy constructor, so the copy's list and entries are
     * separate objects from the source's.
     */
    public HostEntry(HostEntry hostEntry) {
        ipEntries = new CopyOnWriteArrayList<>();
        this.host = hostEntry.host;
        for (IpEntry i : hostEntry.ipEntries) {
            ipEntries.add(new IpEntry(i));
        }
    }

    /**
     * A repeated IP is ignored even when the port differs; the existing entry keeps its original
     * port.
     */
    public void addIp(String ip, int port) {
        synchronized (HostEntry.class) {
            IpEntry ipEntry = findIp(ip);
            if (ipEntry == null) {
                ipEntry = new IpEntry(ip, port);
                ipEntries.add(ipEntry);
            }
        }

    }

    public void recordSuccess(String ip) {
        IpEntry ipEntry = findIp(ip);
        if (ipEntry != null) {
            ipEntry.successCount++;
            // Shift the 64-bit outcome history and mark the newest result as a success.
            ipEntry.roundCheck = ipEntry.roundCheck.shiftLeft(1).clearBit(64).setBit(0);
        }
    }

    public void recordFailure(String ip) {
        IpEntry ipEntry = findIp(ip);
        if (ipEntry != null) {
            ipEntry.failCount++;
            // Shift the 64-bit outcome history and mark the newest result as a failure.
            ipEntry.roundCheck = ipEntry.roundCheck.shiftLeft(1).clearBit(64).clearBit(0);
        }
    }

    public IpEntry findIp(String ip) {
        synchronized (HostEntry.class) {
            for (IpEntry i : ipEntries) {
                if (i.ip.equals(ip)) {
                    return i;
                }
            }
        }
        return null;
    }

}
