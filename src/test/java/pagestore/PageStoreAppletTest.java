/*
 * Exercises the page-store applet through the PageStore shareable interface it lends. setUp
 * installs the applet on a fresh DefaultAppletChannel, selects it, fetches the interface with
 * parameter 0, and then each test drives the store directly. The tests cover which client gets the
 * interface, AES encryption of page ranges, allocating, swapping and removing pages, BER-length
 * records with copies, comparisons and checksums, and flushing pending data into a gap.
 * assertStatus turns an expected ISOException into a check of its status word, and the static
 * install helper is reused by JCSystemTest.
 */
package pagestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.securestore.DefaultAppletChannel;

import java.util.Arrays;

import javacard.framework.AID;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

import org.junit.Before;
import org.junit.Test;

public class PageStoreAppletTest {

    static final byte[] AID_BYTES = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x01};
    private static final byte[] OTHER_AID_BYTES = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x02};

    private DefaultAppletChannel channel;
    private PageStore store;

    /** Installs a page-store applet with four pages from install data that begins with its AID. */
    public static AID install(DefaultAppletChannel channel, byte[] aidBytes) {
        // Install data is a length byte, the AID, and five more bytes of which only the last (the
        // page count 4) is set. For the 6-byte AID that makes 12 bytes, with 4 at index 11.
        byte[] installData = new byte[aidBytes.length + 6];
        installData[0] = (byte) aidBytes.length;
        System.arraycopy(aidBytes, 0, installData, 1, aidBytes.length);
        installData[installData.length - 1] = 4;
        AID aid = new AID(aidBytes, (short) 0, (byte) aidBytes.length);
        // The applet's own installApplet is the channel's install callback and receives the whole
        // install data from offset 0.
        channel.installApplet(aid, (buffer, offset, length) -> PageStoreApplet.installApplet(buffer, offset, length),
                installData, (short) 0, (byte) installData.length);
        return aid;
    }

    @Before
    public void setUp() {
        channel = new DefaultAppletChannel();
        AID aid = install(channel, AID_BYTES);
        channel.select(aid);
        // The request is made while this applet is selected; once another applet is selected, the
        // same request gives null.
        store = (PageStore) JCSystem.getAppletShareableInterfaceObject(aid, (byte) 0);
    }

    /**
     * Passes only if the call throws ISOException with the expected status word; a normal return
     * fails, and any other exception propagates.
     */
    private static void assertStatus(int expected, Runnable call) {
        try {
            call.run();
        } catch (ISOException e) {
            assertEquals(expected, e.getReason());
            return;
        }
        throw new AssertionError("no ISOException");
    }

    @Test
    public void lendsItsStoreToTheFirstClientOnly() {
        assertNotNull(store);
        // A second request under the same selection returns the very same object.
        assertSame(store, JCSystem.getAppletShareableInterfaceObject(channel.lookupAid(AID_BYTES, (short) 0, (byte) AID_BYTES.length), (byte) 0));

        AID other = install(channel, OTHER_AID_BYTES);
        channel.select(other);

        // With the other applet selected, the request now yields null, so the store is lent to the
        // first client only.
        assertNull(JCSystem.getAppletShareableInterfaceObject(channel.lookupAid(AID_BYTES, (short) 0, (byte) AID_BYTES.length), (byte) 0));
    }

    @Test
    public void encryptedRangesDecryptToThePlainBytes() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x5A);
        // copyKey must return the key length, 16, and copy back the same bytes.
        store.setAesKey(key, (short) 0);
        byte[] copied = new byte[16];
        assertEquals(16, store.copyKey(copied, (short) 0));
        assertArrayEquals(key, copied);

        // 37 is not a multiple of the 16-byte AES block and 32 is, so both a partial and a whole
        // last block are covered.
        for (short length : new short[] {37, 32}) {
            byte[] plain = new byte[length];
            for (int i = 0; i < length; i++) {
                plain[i] = (byte) (i * 7 + 1);
            }
            store.writeToPage(plain, (short) 0, (short) 1, (short) 100, length);
            // Rewrites the range on page 1 from offset 100, given a 64-byte work buffer from
            // offset 4, so the stored bytes no longer equal the plain ones.
            store.transformRange((short) 1, (short) 100, length, new byte[64], (short) 4);

            byte[] stored = new byte[length];
            store.readPage((short) 1, (short) 100, stored, (short) 0, length);
            assertFalse(Arrays.equals(plain, stored));
            byte[] decrypted = new byte[3 + length + 16];
            // decryptTo returns the end offset in the target, 3 + length (40 for the 37-byte
            // round), and the target keeps 16 spare bytes after the data.
            assertEquals(3 + length, store.decryptTo((short) 1, (short) 100, decrypted, (short) 3, length));
            assertArrayEquals(plain, Arrays.copyOfRange(decrypted, 3, 3 + length));
        }
    }

    @Test
    public void pagesAreAllocatedSwappedAndRemoved() {
        // Before any allocation, removing page 1 fails with 0x6A82, the ISO 7816 not-found status.
        assertStatus(0x6A82, () -> store.removePage((short) 1));
        for (short page = 1; page <= 3; page++) {
            store.managePages((short) 0, store.allocatePage());
        }
        assertEquals(3, store.getLastPageIndex());
        // After three allocations the fourth is refused with 0x6A84, the ISO 7816 not-enough-space
        // status.
        assertStatus(0x6A84, () -> store.managePages((short) 0, store.allocatePage()));

        store.writeByte((short) 2, (short) 0, (byte) 22);
        store.writeByte((short) 3, (short) 0, (byte) 33);
        // With pages 2 and 3 as arguments, managePages swaps them, seen as their first bytes 22
        // and 33 trading places.
        store.managePages((short) 2, (short) 3);
        assertEquals(33, store.readByteAt((short) 2, (short) 0));
        assertEquals(22, store.readByteAt((short) 3, (short) 0));

        // Removing page 2 moves page 3 down into its place, so the last index falls to 2 and page
        // 2 now reads 22, with no transaction left open.
        store.removePage((short) 2);
        assertEquals(2, store.getLastPageIndex());
        assertEquals(22, store.readByteAt((short) 2, (short) 0));
        assertEquals(0, JCSystem.getTransactionDepth());
        // Page 3 no longer exists and page 0 may not be removed; both give 0x6A82.
        assertStatus(0x6A82, () -> store.removePage((short) 3));
        assertStatus(0x6A82, () -> store.removePage((short) 0));
    }

    @Test
    public void pageDataIsWrittenCopiedComparedAndChecksummed() {
        // 0x81 is the BER long form with one length byte, so the record is length 3 plus its three
        // data bytes (five bytes in all), and the trailing 99 is never written.
        byte[] record = {(byte) 0x81, 3, 10, 20, 30, 99};
        assertEquals(5, store.writeData(record, (short) 0, (short) 1, (short) 0));
        // The length field takes 2 bytes and encodes the value 3.
        assertEquals(2, store.readLengthAt((short) 1, (short) 0));
        assertEquals(3, store.readUnsignedAt((short) 1, (short) 0));
        assertEquals(0, store.readByteAt((short) 1, (short) 5));
        // Bytes 10 and 20 at offsets 2 and 3 read big-endian as 0x0A14.
        assertEquals(0x0A14, store.readPageShort((short) 1, (short) 2));

        // Returns 10, the end of the 5-byte copy placed at offset 5.
        assertEquals(10, store.copyPage((short) 1, (short) 0, (short) 0, (short) 5, (short) 5));
        assertEquals(0, store.comparePageRange((short) 1, (short) 0, (short) 0, (short) 5, (short) 5));
        assertEquals(0, store.comparePage(record, (short) 0, (short) 0, (short) 5, (short) 5));
        assertEquals(-1, store.comparePages((short) 1, (short) 2, (short) 3, (short) 2));
        // 0x81 counts as 129 unsigned, so the expected value is 1 + 129 + 3 + 10 + 20 + 30 = 193.
        assertEquals(1 + 0x81 + 3 + 10 + 20 + 30, store.applyChecksum((short) 0, (short) 5, (short) 5, (short) 1));
        assertEquals(4218, store.getVersion());
    }

    @Test
    public void flushPendingClosesTheGapAndPlacesThePendingData() {
        byte[] layout = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 'X', 'Y'};
        store.writeToPage(layout, (short) 0, (short) 1, (short) 0, (short) layout.length);

        // Two bytes at 2 give way; the two pending bytes at the data end go to offset 8.
        store.initialize((short) 1, (short) 2, (short) 2, (short) 8, (short) 2, (short) 10);
        store.flushPending();

        byte[] page = new byte[10];
        store.readPage((short) 1, (short) 0, page, (short) 0, (short) 10);
        // Values 2 and 3 are gone, 4 through 9 moved down two places to offsets 2 to 7, and X and
        // Y sit at offsets 8 and 9.
        assertArrayEquals(new byte[] {0, 1, 4, 5, 6, 7, 8, 9, 'X', 'Y'}, page);
        // The flush must leave the transaction depth at 0.
        assertEquals(0, JCSystem.getTransactionDepth());
    }
}
