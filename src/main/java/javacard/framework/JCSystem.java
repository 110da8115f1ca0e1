package javacard.framework;

import securestore.SecureStore;

/**
 * JCSystem gives applets access to the card runtime: transactions, transient arrays,
 * memory queries, applet lookup and object deletion. Each call is delegated to {@link SecureStore}.
 */
public final class JCSystem {


    /**
     * Value returned by isTransient for an object that is not transient.
     */
    public static final byte NOT_A_TRANSIENT_OBJECT = 0x0;

    /**
     * Clear event: the transient array is cleared on reset.
     */
    public static final byte CLEAR_ON_RESET = 0x1;

    /**
     * Clear event: the transient array is cleared on deselect.
     */
    public static final byte CLEAR_ON_DESELECT = 0x2;

    /**
     * Memory type for getAvailableMemory: persistent memory.
     */
    public static final byte MEMORY_TYPE_PERSISTENT = 0x0;

    /**
     * Memory type for getAvailableMemory: transient reset memory.
     */
    public static final byte MEMORY_TYPE_TRANSIENT_RESET = 0x1;

    /**
     * Memory type for getAvailableMemory: transient deselect memory.
     */
    public static final byte MEMORY_TYPE_TRANSIENT_DESELECT = 0x2;

    /**
     * Version returned by getVersion.
     */
    private static final short API_VERSION = 0x202;

    private static APDU apdu = new APDU();

    /**
     * Aborts the current transaction.
     *
     * @throws TransactionException if the runtime rejects the abort.
     */
    public static void abortTransaction()
            throws TransactionException {
        // This class keeps no transaction state. Nesting, depth and the pairing of begin with
        // commit or abort are left to SecureStore, and its exceptions pass through unchanged.
        SecureStore.abortTransaction();
    }

    /**
     * Begins a transaction.
     *
     * @throws TransactionException if the runtime rejects the start of a transaction.
     */
    public static void beginTransaction()
            throws TransactionException {
        // Exceptions from SecureStore pass through unchanged. getTransactionDepth reports whatever
        // SecureStore counts.
        SecureStore.beginTransaction();
    }

    /**
     * Commits the current transaction.
     *
     * @throws TransactionException if the runtime rejects the commit.
     */
    public static void commitTransaction()
            throws TransactionException {
        SecureStore.commitTransaction();
    }

    /**
     * Erases the transient arrays for the given clear event.
     *
     * @param event The type of clear event: either CLEAR_ON_RESET or CLEAR_ON_DESELECT.
     */
    public static void eraseTransientArray(byte event) {
        // event is not checked here. Any value other than CLEAR_ON_RESET or CLEAR_ON_DESELECT
        // reaches SecureStore as is.
        SecureStore.eraseTransientArray(event);
    }

    /**
     * Returns the currently selected applet context.
     *
     * @return the AID of the currently selected applet context.
     *
     */
    public static AID getAID() {
        return SecureStore.getAID();
    }

    /**
     * Obtains the shareable interface object of the applet with the given AID.
     *
     * @param serverAID  the AID of the server applet.
     *
     * @param parameter a byte passed on to the server applet.
     *
     * @return the shareable interface object of the server applet.
     */
    public static Shareable getAppletShareableInterfaceObject(AID serverAID,
                                                              byte parameter) {
        return SecureStore.getAppletShareableInterfaceObject(serverAID, parameter);
    }

    /**
     * Obtains the logical channel assigned to the currently selected applet.
     *
     * @return the logical channel number.
     *
     */
    public static byte getAssignedChannel(){
        return SecureStore.getAssignedChannel();
    }

    /**
     * Returns the amount of available memory of the specified type.
     *
     * @param memoryType type of memory space: MEMORY_TYPE_PERSISTENT,
     *                   MEMORY_TYPE_TRANSIENT_RESET, or MEMORY_TYPE_TRANSIENT_DESELECT.
     *
     * @return the amount of memory of the selected type.
     *
     * @throws SystemException if the memoryType argument is not one of the
     *                         recognized memory types.
     */
    public static short getAvailableMemory(byte memoryType)
            throws SystemException {
        // Memory types and clear events share numbers (1 for reset, 2 for deselect) but are
        // separate parameters, so pass a MEMORY_TYPE_ constant here. Unknown values are rejected
        // before SecureStore is reached.
        switch (memoryType) {
            case MEMORY_TYPE_PERSISTENT:
                return SecureStore.getAvailableMemoryPersistent();
            case MEMORY_TYPE_TRANSIENT_DESELECT:
                return SecureStore.getAvailableMemoryTransientDeselect();
            case MEMORY_TYPE_TRANSIENT_RESET:
                return SecureStore.getAvailableMemoryTransientReset();
            default:
                SystemException.throwIt(SystemException.ILLEGAL_VALUE);
                // The compiler cannot tell that throwIt never returns, so a return statement is
                // still needed.
                return 0;
        }
    }

    /**
     * Gets the maximum capacity of the commit buffer.
     *
     * @return the maximum capacity of the commit buffer in bytes
     *
     */
    public static short getMaxCommitCapacity() {
        return SecureStore.getMaxCommitCapacity();
    }

    /**
     * Returns the AID of the previously selected applet context.
     *
     * @return the AID of the previously selected applet context.
     */
    public static AID getPreviousContextAID() {
        return SecureStore.getPreviousContextAID();
    }

    /**
     * Returns the current transaction depth.
     *
     * @return the transaction depth.
     *
     * @see #beginTransaction
     * @see #commitTransaction
     */
    public static byte getTransactionDepth() {
        return SecureStore.getTransactionDepth();
    }

    /**
     * Gets the amount of unused commit capacity.
     *
     * @return the amount of unused commit capacity in bytes
     *
     */
    public static short getUnusedCommitCapacity() {
        return SecureStore.getUnusedCommitCapacity();
    }

    /**
     * Returns the version of the Java Card API.
     *
     * @return the version in two bytes: the high byte is the major and the low byte
     * the minor version. For example, 0x0202 is returned for version 2.2.
     *
     */
    public static short getVersion() {
        // Fixed in this class, not asked of SecureStore: 0x0202 is major 0x02 and minor 0x02, that
        // is 2.2.
        return API_VERSION;
    }

    /**
     * This method checks whether an applet with given AID is active on
     * the card.
     *
     * @param appletAID the AID of an applet
     *
     * @return true if the specified applet is active.
     */
    public static boolean isAppletActive(AID appletAID) {
        return SecureStore.isAppletActive(appletAID);
    }

    /**
     * Returns whether object deletion is supported.
     *
     * @return true if object deletion is supported.
     *
     */
    public static boolean isObjectDeletionSupported(){
        return SecureStore.isObjectDeletionSupported();
    }

    /**
     * Returns the transient type of the object.
     *
     * @param theObj the object
     *
     * @return the clear event of the object, or NOT_A_TRANSIENT_OBJECT.
     *
     */
    public static byte isTransient(Object theObj) {
        return SecureStore.isTransient(theObj);
    }

    /**
     * Returns the AID object of the applet whose AID bytes are in the specified array.
     *
     * @param buffer the byte array to look for AID
     *
     * @param offset the start offset of AID in the buffer
     *
     * @param length the length of the AID bytes in the buffer
     *
     * @return the AID object of the applet.
     */
     public static AID lookupAID(byte[] buffer, short offset, byte length){
        // length is a signed byte, so at most 127 AID bytes can be named. Offset and length are
        // passed on unchecked.
        return SecureStore.lookupAID(buffer, offset, length);
     }

    /**
     * Creates a transient boolean array of the specified length.
     *
     * @param length the length of the boolean array
     *
     * @param event The type of clear event that triggers clearing: either CLEAR_ON_RESET or CLEAR_ON_DESELECT.
     *
     * @return A reference to the new boolean array.
     *
     * @throws NegativeArraySizeException if the length parameter is negative.
     * @throws SystemException if the array cannot be created.
     *
     * @see #isTransient
     */
    public static boolean[] makeTransientBooleanArray(short length, byte event)
            throws NegativeArraySizeException, SystemException{
        // length is a short, so at most 32767 elements. Negative lengths and unknown events are
        // not checked here; any rejection comes from SecureStore.
        return SecureStore.makeTransientBooleanArray(length, event);
    }

    /**
     * Creates a transient byte array of the specified length.
     *
     * @param length the length of the byte array
     *
     * @param event The type of clear event that triggers clearing: either CLEAR_ON_RESET or CLEAR_ON_DESELECT.
     *
     * @return A reference to the new byte array.
     *
     * @throws NegativeArraySizeException if the length parameter is negative.
     * @throws SystemException if the array cannot be created.
     *
     * @see #isTransient
     */
    public static byte[] makeTransientByteArray(short length, byte event)
            throws NegativeArraySizeException, SystemException{
        // Same rules as the boolean variant: length up to 32767, and arguments passed unchecked to
        // SecureStore.
        return SecureStore.makeTransientByteArray(length, event);
    }

    /**
     * Creates a transient Object array of the specified length.
     *
     * @param length the length of the Object array
     *
     * @param event The type of clear event that triggers clearing: either CLEAR_ON_RESET or CLEAR_ON_DESELECT.
     *
     * @return A reference to the new Object array.
     *
     * @throws NegativeArraySizeException if the length parameter is negative.
     * @throws SystemException if the array cannot be created.
     *
     * @see #isTransient
     */
    public static Object[] makeTransientObjectArray(short length, byte event)
            throws NegativeArraySizeException, SystemException{
        // Same rules as the boolean variant, applied to an array of object references.
        return SecureStore.makeTransientObjectArray(length, event);
    }

    /**
     * Creates a transient short array of the specified length.
     *
     * @param length the length of the short array
     *
     * @param event The type of clear event that triggers clearing: either CLEAR_ON_RESET or CLEAR_ON_DESELECT.
     *
     * @return A reference to the new short array.
     *
     * @throws NegativeArraySizeException if the length parameter is negative.
     * @throws SystemException if the array cannot be created.
     *
     * @see #isTransient
     */
    public static short[] makeTransientShortArray(short length, byte event)
            throws NegativeArraySizeException, SystemException{
        // Same rules as the boolean variant: length up to 32767, and arguments passed unchecked to
        // SecureStore.
        return SecureStore.makeTransientShortArray(length, event);
    }

    /**
     * Requests the deletion of unused objects.
     *
     * @throws SystemException if the runtime rejects the request.
     */
    public static void requestObjectDeletion()
            throws SystemException {
        SecureStore.requestObjectDeletion();
    }
}
