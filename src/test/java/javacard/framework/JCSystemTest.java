/*
 * Checks JCSystem's behaviour in several areas. It checks how the transaction depth moves with
 * begin, commit and abort, and that transient arrays are cleared only by their own clear event. It
 * also checks memory queries by type, the reported version, and the lookup and activity of an
 * applet installed on a DefaultAppletChannel through PageStoreAppletTest's install helper.
 */
package javacard.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.securestore.DefaultAppletChannel;

import org.junit.Test;

import pagestore.PageStoreAppletTest;

public class JCSystemTest {

    @Test
    public void transactionDepthFollowsBeginCommitAndAbort() {
        JCSystem.beginTransaction();
        assertEquals(1, JCSystem.getTransactionDepth());
        JCSystem.commitTransaction();
        assertEquals(0, JCSystem.getTransactionDepth());
        JCSystem.beginTransaction();
        // Abort must bring the depth back to zero just as commit does.
        JCSystem.abortTransaction();
        assertEquals(0, JCSystem.getTransactionDepth());
    }

    @Test
    public void transientArraysAreErasedByTheirClearEvent() {
        byte[] onDeselect = JCSystem.makeTransientByteArray((short) 4, JCSystem.CLEAR_ON_DESELECT);
        short[] onReset = JCSystem.makeTransientShortArray((short) 4, JCSystem.CLEAR_ON_RESET);
        onDeselect[0] = 7;
        onReset[0] = 7;
        assertEquals(JCSystem.CLEAR_ON_DESELECT, JCSystem.isTransient(onDeselect));
        assertEquals(JCSystem.NOT_A_TRANSIENT_OBJECT, JCSystem.isTransient(new byte[4]));

        // Only the deselect event fires, so the deselect array drops to 0 while the reset array
        // keeps its 7.
        JCSystem.eraseTransientArray(JCSystem.CLEAR_ON_DESELECT);

        assertEquals(0, onDeselect[0]);
        assertEquals(7, onReset[0]);
    }

    @Test
    public void memoryIsAskedByTypeAndAnUnknownTypeIsRefused() {
        assertTrue(JCSystem.getAvailableMemory(JCSystem.MEMORY_TYPE_PERSISTENT) > 0);
        try {
            // Memory type 3 must raise SystemException instead of returning a size.
            JCSystem.getAvailableMemory((byte) 3);
            throw new AssertionError("no SystemException");
        } catch (SystemException e) {
            // Reason 1 is the Java Card ILLEGAL_VALUE reason.
            assertEquals(1, e.getReason());
        }
        // Java Card packs the major version in the high byte and the minor in the low byte, so
        // 0x0202 is 2.2.
        assertEquals(0x0202, JCSystem.getVersion());
    }

    @Test
    public void anInstalledAppletIsFoundAndActiveOnceSelected() {
        DefaultAppletChannel channel = new DefaultAppletChannel();
        byte[] aidBytes = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x01};
        AID installed = PageStoreAppletTest.install(channel, aidBytes);

        AID found = JCSystem.lookupAID(aidBytes, (short) 0, (byte) aidBytes.length);
        assertTrue(found.equals(installed));
        // Installing alone does not make the applet active; only the select below does.
        assertFalse(JCSystem.isAppletActive(found));
        channel.select(found);
        assertTrue(JCSystem.isAppletActive(found));
        assertTrue(JCSystem.getAID().equals(installed));
    }
}
