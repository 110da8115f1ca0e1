package securestore;

import com.licel.jcardsim.base.SimulatorSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javacard.framework.AID;
import javacard.framework.Shareable;

/**
 * The card runtime behind JCSystem: each call is handed on to the Java Card simulator. The
 * simulator cannot erase transient arrays on request, so the arrays handed out here are
 * remembered with their clear event and eraseTransientArray clears those of that event.
 */
public final class SecureStore {

    private static final Map<Object, Byte> transientArrays = Collections.synchronizedMap(new WeakHashMap<Object, Byte>());

    private SecureStore() {
    }

    public static void abortTransaction() {
        SimulatorSystem.abortTransaction();
    }

    public static void beginTransaction() {
        SimulatorSystem.beginTransaction();
    }

    public static void commitTransaction() {
        SimulatorSystem.commitTransaction();
    }

    public static void eraseTransientArray(byte event) {
        synchronized (transientArrays) {
            for (Map.Entry<Object, Byte> entry : transientArrays.entrySet()) {
                if (entry.getValue() != event) {
                    continue;
                }
                Object array = entry.getKey();
                if (array instanceof byte[]) {
                    Arrays.fill((byte[]) array, (byte) 0);
                } else if (array instanceof short[]) {
                    Arrays.fill((short[]) array, (short) 0);
                } else if (array instanceof boolean[]) {
                    Arrays.fill((boolean[]) array, false);
                } else {
                    Arrays.fill((Object[]) array, null);
                }
            }
        }
    }

    public static AID getAID() {
        return SimulatorSystem.getAID();
    }

    public static Shareable getAppletShareableInterfaceObject(AID serverAID, byte parameter) {
        return SimulatorSystem.getSharedObject(serverAID, parameter);
    }

    public static byte getAssignedChannel() {
        return SimulatorSystem.getCurrentlySelectedChannel();
    }

    public static short getAvailableMemoryPersistent() {
        return SimulatorSystem.getAvailablePersistentMemory();
    }

    public static short getAvailableMemoryTransientDeselect() {
        return SimulatorSystem.getAvailableTransientDeselectMemory();
    }

    public static short getAvailableMemoryTransientReset() {
        return SimulatorSystem.getAvailableTransientResetMemory();
    }

    public static short getMaxCommitCapacity() {
        return SimulatorSystem.getMaxCommitCapacity();
    }

    public static AID getPreviousContextAID() {
        return SimulatorSystem.getPreviousContextAID();
    }

    public static byte getTransactionDepth() {
        return SimulatorSystem.getTransactionDepth();
    }

    public static short getUnusedCommitCapacity() {
        return SimulatorSystem.getUnusedCommitCapacity();
    }

    public static boolean isAppletActive(AID appletAID) {
        return SimulatorSystem.isAppletActive(appletAID);
    }

    public static boolean isObjectDeletionSupported() {
        return SimulatorSystem.isObjectDeletionSupported();
    }

    public static byte isTransient(Object theObj) {
        return SimulatorSystem.isTransient(theObj);
    }

    public static AID lookupAID(byte[] buffer, short offset, byte length) {
        return SimulatorSystem.lookupAID(buffer, offset, length);
    }

    public static boolean[] makeTransientBooleanArray(short length, byte event) {
        return remember(SimulatorSystem.makeTransientBooleanArray(length, event), event);
    }

    public static byte[] makeTransientByteArray(short length, byte event) {
        return remember(SimulatorSystem.makeTransientByteArray(length, event), event);
    }

    public static Object[] makeTransientObjectArray(short length, byte event) {
        return remember(SimulatorSystem.makeTransientObjectArray(length, event), event);
    }

    public static short[] makeTransientShortArray(short length, byte event) {
        return remember(SimulatorSystem.makeTransientShortArray(length, event), event);
    }

    public static void requestObjectDeletion() {
        SimulatorSystem.requestObjectDeletion();
    }

    private static <T> T remember(T array, byte event) {
        transientArrays.put(array, event);
        return array;
    }
}
