/*
 * Per-address record holding the port, success and failure counts, a server flag, a score and a
 * 64-bit outcome history. Both constructors first set the history to 16 hex f digits, meaning all
 * 64 bits set. The copy constructor then overwrites that and every other field with the source's
 * values.
 */
package net.rentarex.address;

import java.math.BigInteger;
import java.util.Arrays;

public class IpEntry {
    public String ip;
    public final int port;
    public int failCount = 0;
    public int successCount = 0;
    public boolean fromServer = false;
    public double score = 0;
    public BigInteger roundCheck;
    public String roundCheckHex;


    public IpEntry(String ip, int port) {
        char[] chars = new char[16];
        Arrays.fill(chars, 'f');
        roundCheckHex = new String(chars);
        roundCheck = new BigInteger(roundCheckHex, 16);
        this.ip = ip;
        this.port = port;
    }

    public IpEntry(IpEntry ipEntry) {
        char[] chars = new char[16];
        Arrays.fill(chars, 'f');
        roundCheckHex = new String(chars);
        roundCheck = new BigInteger(roundCheckHex, 16);
        this.ip = ipEntry.ip;
        this.port = ipEntry.port;
        this.failCount = ipEntry.failCount;
        this.successCount = ipEntry.successCount;
        this.fromServer = ipEntry.fromServer;
        this.score = ipEntry.score;
        // BigInteger is immutable, so later shifts on either entry assign a new object to that
        // entry's own field and leave the other entry's history unchanged.
        this.roundCheck = ipEntry.roundCheck;
        this.roundCheckHex = ipEntry.roundCheckHex;
    }


}
