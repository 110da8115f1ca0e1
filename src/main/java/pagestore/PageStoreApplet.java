/*
 * Keeps an array of byte-array pages inside a Java Card applet and lets one client applet, reached
 * through the shareable interface, read, write, compare, copy and checksum bytes by page index and
 * offset. The constructor fills slot 0 with a 512-byte page and slot 1 with a 32767-byte page, and
 * managePages appends further 32767-byte pages or swaps two slots while removePage closes a gap,
 * both keeping slots 0 to lastPageIndex + 1 filled. An AES-128 key loaded by setAesKey drives
 * in-place CBC encryption, with ciphertext stealing for ranges that are not whole blocks, and the
 * matching decryption into a caller buffer. initialize records an in-page shift that flushPending
 * then carries out in restartable pieces before moving a trailing data block into place. Most
 * methods also run a parity test on the static stateCode fields whose branch can only rewrite
 * those fields and never changes what the method returns.
 */
package pagestore;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

public class PageStoreApplet extends Applet implements PageStore {
    public static int stateCode = 84;
    public static int stepValue = 1;
    public static final boolean cacheEnabled = true;
    public static final short smallBufferSize = 512;
    public static final short initialPageCount = 4;
    public static final boolean checksumEnabled = true;
    /**
     * -16 is 0xFFF0 as a short, so length & blockMask rounds a length down to a multiple of
     * blockSize, e.g. 40 becomes 32.
     */
    public static final short blockMask = -16;
    public static final short firstPageIndex = 0;
    public static int modulusBase = 2;
    private static final boolean verifyOnLoad = true;
    /**
     * stateCode, stepValue, modulusBase and expectedStateCode feed the parity tests repeated
     * across the methods: with stepValue 1 and modulusBase 2, n * (n + 1) % 2 is 0 for any int n,
     * even after overflow, so each test matches the initial expectedStateCode of 0 and its branch
     * is skipped while these fields keep those values.
     */
    public static int expectedStateCode;
    public static final boolean debugMode = false;
    /**
     * Size of every page this class adds after slot 0, and the top end used for the free-space and
     * scratch sums in flushPending; 32767 is the largest value a short offset can hold.
     */
    public static final short maxBufferSize = 32767;
    public static final byte defaultByte = 0x0;
    public static final short appVersion = 4218;
    public static final short blockSize = 16;
    public static final boolean strictMode = true;
    /**
     * dataLength, dataOffset, dataEnd, sourcePage, chunkSize, writePosition and reserveLength are
     * set by initialize and consumed by flushPending; as persistent fields, the progress kept in
     * writePosition and reserveLength survives a reset so an interrupted flush can resume.
     */
    private short dataLength;
    private AID appId;
    private short reserveLength;
    private short sourcePage;
    private short chunkSize;
    /**
     * Slots 0 to lastPageIndex + 1 hold pages; it starts at 0 with the two constructor pages,
     * rises in managePages and falls in removePage.
     */
    private short lastPageIndex;
    private short dataOffset;
    /**
     * Set once a piece has been staged in the scratch area and cleared together with the position
     * update in one transaction, so a restarted flush reuses the staged bytes instead of rereading
     * a source the destination copy may already have overwritten.
     */
    private boolean copying;
    private short writePosition;
    /**
     * True from initialize until flushPending finishes, so further flushPending calls do nothing
     * once the shift is done.
     */
    private boolean pendingFlush;
    private short dataEnd;
    /**
     * Byte 0 holds the length of the bound client AID and bytes 1 onward its bytes; 17 bytes fit
     * the 16-byte maximum AID length plus the length byte, and a zero length means no client is
     * bound yet.
     */
    private byte[] appIdBuffer = new byte[17];
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Key aesKey;
    private Object[] pages;

    public PageStoreApplet(short pageCount) {
        if (pageCount >= 0) {
            // The true flag asks for cipher instances usable while another applet is active, as
            // when a client calls in through the shareable interface.
            encryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
            decryptCipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
            // The ciphers are initialized only in setAesKey, so every encrypt and decrypt path
            // needs that call first.
            aesKey = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, false);
        } else {
            encryptCipher = null;
            decryptCipher = null;
            aesKey = null;
        }
        // Slots 0 and 1 are filled below, so pageCount must be at least 1 for the array to hold
        // both.
        pages = new Object[(short) (pageCount + 1)];
        pages[0] = new byte[smallBufferSize];
        pages[1] = new byte[maxBufferSize];
    }

    public static int getStateSeed() {
        return 67;
    }

    public static int getUnitStep() {
        return 1;
    }

    public static void installApplet(byte[] bArray, short bOffset, byte bLength) {
        // The page count is the big-endian short at bOffset + L + 4, where L is the AID length
        // byte at bOffset; with bOffset 0 and a 9-byte AID it comes from bytes 13 and 14.
        PageStoreApplet applet = new PageStoreApplet(Util.getShort(bArray, (short) (bArray[bOffset] + bOffset + 4)));
        int seed = getStateSeed();
        // With the initial statics this is 67 * 68 % 2 = 0, so the default branch is skipped.
        switch (seed * (stepValue + seed) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = 34;
                break;
        }
        // Registers under the L AID bytes that follow the length byte at bOffset.
        applet.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    public static int getPairCount() {
        return 2;
    }

    @Override
    public void transformRange(short index, short startOffset, short length, byte[] temp, short tempOffset) {
        // Without a cipher the range is left as it is.
        if (encryptCipher != null) {
            // A whole number of blocks, e.g. 32 bytes, is encrypted in place in one CBC pass.
            if ((length & 0xF) == 0) {
                encryptCipher.doFinal((byte[]) pages[index], startOffset, length, (byte[]) pages[index], startOffset);
            } else {
                // Ciphertext stealing over the last two blocks of a range that is not block aligned
                short overlap = (short) ((short) (length & 0xFFF0) - blockSize);
                // overlap counts the bytes before the last two blocks: for length 40 it is 32 - 16
                // = 16, leaving 24 remaining bytes, one full block and 8 tail bytes. An unaligned
                // length must exceed 16, or overlap turns negative.
                short remaining = (short) (length - overlap);
                // update encrypts the leading blocks in place; processed is the count it actually
                // output, which can be less than overlap if the cipher holds bytes back.
                short processed = encryptCipher.update((byte[]) pages[index], startOffset, overlap, (byte[]) pages[index],
                        startOffset);
                // The remaining bytes go to temp and the 16 bytes after them are zeroed, so temp
                // needs remaining + 16 bytes from tempOffset, 40 for length 40; only the first 32
                // are encrypted, which zero-pads the final partial block.
                Util.arrayFillNonAtomic(temp,
                        Util.arrayCopyNonAtomic((byte[]) pages[index], (short) (startOffset + overlap), temp, tempOffset,
                                remaining),
                        blockSize, defaultByte);
                // lastBlock is the start of the final 16 output bytes: when update output all 16
                // leading bytes, doFinal returns 32 and lastBlock is tempOffset + 16.
                short lastBlock = (short) (encryptCipher.doFinal(temp, tempOffset, (short) (blockSize + blockSize), temp, tempOffset)
                        + tempOffset - blockSize);
                // Written back first are any bytes update held back plus the penultimate
                // ciphertext block cut to the tail length; for length 40 and processed 16,
                // writeLength is 0 + 24 - 16 = 8, placed at startOffset + 16.
                short writeOffset = (short) (startOffset + processed);
                short writeLength = (short) (overlap - processed + remaining - blockSize);
                if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
                    stateCode = 81;
                    expectedStateCode = 47;
                }
                // The first copy's returned end offset places the final full ciphertext block
                // right after the cut block, so the range keeps its length, 16 + 8 + 16 = 40
                // bytes; decryptTo recovers the cut-off bytes from the decryption of that last
                // block, where they meet the zero padding.
                Util.arrayCopyNonAtomic(temp, lastBlock, (byte[]) pages[index],
                        Util.arrayCopyNonAtomic(temp, tempOffset, (byte[]) pages[index], writeOffset, writeLength),
                        blockSize);
            }
        }
    }

    @Override
    public short decryptTo(short index, short startOffset, byte[] temp, short tempOffset, short length) {
        Guard.check();
        short copied;
        if (decryptCipher != null) {
            byte[] page = (byte[]) pages[index];
            int state = stateCode;
            switch (state * (stepValue + state) % modulusBase) {
                case 0:
                    break;
                default:
                    stateCode = getStateSeed();
                    expectedStateCode = getStateSeed();
                    break;
            }
            // The ciphertext is copied first and decrypted inside temp, so the page stays
            // encrypted; copied, tempOffset + length, is what the method returns.
            copied = Util.arrayCopyNonAtomic(page, startOffset, temp, tempOffset, length);
            short tail = (short) (length & 0xF);
            if (tail == 0) {
                // Aligned lengths decrypt in one CBC pass.
                decryptCipher.doFinal(temp, tempOffset, length, temp, tempOffset);
            } else {
                // Reverses the ciphertext stealing applied on encryption
                short headLength = (short) ((length & blockMask) - blockSize);
                // For length 40: tail 8, headLength 16, lastBlock tempOffset + 24 and stolenBlock
                // tempOffset + 32, so temp needs length + 16 - tail bytes, 48 here, from
                // tempOffset.
                short lastBlock = (short) (tempOffset + length - blockSize);
                short stolenBlock = (short) (lastBlock + blockSize - tail);
                // The last full ciphertext block moves out to stolenBlock, freeing its old bytes
                // for the rebuilt penultimate block.
                Util.arrayCopyNonAtomic(temp, lastBlock, temp, stolenBlock, blockSize);
                // With the zero IV that init sets in setAesKey, decrypting this block alone gives
                // the zero-padded last plaintext block XORed with the full penultimate ciphertext
                // block.
                decryptCipher.doFinal(temp, stolenBlock, blockSize, temp, stolenBlock);
                // XORing its first tail bytes with the cut block at tempOffset + headLength
                // recovers the last plaintext bytes at stolenBlock; its other 16 - tail bytes are
                // the cut-off part of the penultimate ciphertext block and are copied, from the
                // offset the xor call returns, to complete that block at tempOffset + headLength +
                // tail.
                Util.arrayCopyNonAtomic(temp,
                        BufferUtil.xor(temp, (short) (tempOffset + headLength), temp, stolenBlock, temp, stolenBlock, tail),
                        temp, (short) (tempOffset + headLength + tail), (short) (blockSize - tail));
                // The head plus the rebuilt block are now whole blocks and decrypt in one chain;
                // the recovered tail already sits at tempOffset + headLength + 16, so the
                // plaintext is contiguous, 40 bytes from tempOffset for length 40.
                decryptCipher.doFinal(temp, tempOffset, (short) (headLength + blockSize), temp, tempOffset);
            }
        } else {
            // With no cipher the bytes are copied unchanged.
            copied = Util.arrayCopyNonAtomic((byte[]) pages[index], startOffset, temp, tempOffset, length);
        }
        return copied;
    }

    @Override
    public short copyPage(short srcIndex, short srcOffset, short destIndex, short destOffset, short length) {
        byte[] srcPage = (byte[]) pages[srcIndex];
        byte[] destPage = (byte[]) pages[destIndex];
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 97;
            expectedStateCode = getStateSeed();
        }
        // Returns destOffset + length, the offset after the copied bytes; source and destination
        // may be the same page.
        return Util.arrayCopyNonAtomic(srcPage, srcOffset, destPage, destOffset, length);
    }

    @Override
    public short getPageCount() {
        if ((getStateSeed() + stepValue) * getStateSeed() % modulusBase != expectedStateCode) {
            stateCode = 53;
            expectedStateCode = 9;
        }
        // Counts every slot, including empty ones above lastPageIndex + 1, so it is pageCount + 1
        // from the constructor.
        return (short) pages.length;
    }

    @Override
    public short setShortInPage(short pageIndex, short offset, short value) {
        // Stores value big-endian and gets offset + 2 back for chaining.
        short next = Util.setShort((byte[]) pages[pageIndex], offset, value);
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = 19;
                break;
        }
        return next;
    }

    @Override
    public short getLastPageIndex() {
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = getStateSeed();
                break;
        }
        return lastPageIndex;
    }

    @Override
    public byte comparePage(byte[] buffer, short offset, short pageIndex, short pageOffset, short length) {
        byte result = Util.arrayCompare(buffer, offset, (byte[]) pages[pageIndex], pageOffset, length);
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = 70;
                expectedStateCode = 63;
                break;
        }
        return result;
    }

    @Override
    public short readShortAt(short pageIndex, short offset) {
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = 32;
                expectedStateCode = 3;
                break;
        }
        return BufferUtil.readShort((byte[]) pages[pageIndex], offset);
    }

    @Override
    public void removePage(short pageIndex) {
        // Slot 0 and any index past lastPageIndex are refused with status 6A82; with lastPageIndex
        // 0 no index is removable.
        if (pageIndex == 0 || pageIndex > lastPageIndex) {
            ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
        }
        // A transaction is opened only if the caller has none, so the slot shift and the decrement
        // land together, and it is committed only here when opened here; inside a caller's
        // transaction both join that one.
        byte transactionDepth = JCSystem.getTransactionDepth();
        if (transactionDepth == 0) {
            JCSystem.beginTransaction();
        }
        // Shift the following pages down by one slot
        do {
            short next = (short) (pageIndex + 1);
            if ((stateCode + getUnitStep()) * stateCode % modulusBase != expectedStateCode) {
                stateCode = getStateSeed();
                expectedStateCode = 76;
            }
            pages[pageIndex] = pages[next];
            pageIndex++;
        } while (pageIndex <= lastPageIndex);
        // pageIndex is now lastPageIndex + 1, the old last filled slot: with lastPageIndex 3 and
        // index 1 removed, slots 2 to 4 moved to 1 to 3 and slot 4 is cleared before lastPageIndex
        // drops to 2.
        pages[pageIndex] = null;
        lastPageIndex--;
        if (transactionDepth == 0) {
            JCSystem.commitTransaction();
        }
        // The removed page array is no longer referenced, so deletion is requested to reclaim its
        // memory.
        JCSystem.requestObjectDeletion();
    }

    public short copyToPage(byte[] source, short sourceOffset, short pageIndex, short pageOffset, short length) {
        short next = Util.arrayCopyNonAtomic(source, sourceOffset, (byte[]) pages[pageIndex], pageOffset, length);
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 16;
            expectedStateCode = getStateSeed();
        }
        return next;
    }

    @Override
    public short allocatePage() {
        // Nothing is allocated: the result is lastPageIndex + 1, the last filled slot, which
        // managePages compares against to decide whether to grow.
        int nextIndex = lastPageIndex;
        if ((stateCode + stepValue) * stateCode % getPairCount() != expectedStateCode) {
            stateCode = getStateSeed();
            expectedStateCode = getStateSeed();
        }
        nextIndex++;
        return (short) nextIndex;
    }

    @Override
    public short applyChecksum(short pageIndex, short offset, short length, short value) {
        int state = stateCode;
        switch (state * (stepValue + state) % getPairCount()) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = 45;
                break;
        }
        return BufferUtil.checksum((byte[]) pages[pageIndex], offset, length, value);
    }

    @Override
    public void initialize(short sourcePage, short chunkSize, short writePosition, short dataOffset, short dataLength,
            short dataEnd) {
        // Only records the shift; nothing moves until flushPending.
        this.sourcePage = sourcePage;
        this.chunkSize = chunkSize;
        this.writePosition = writePosition;
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = 98;
                break;
        }
        this.dataEnd = dataEnd;
        // reserveLength starts at dataEnd and is lowered piece by piece during an upward shift.
        reserveLength = dataEnd;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
        // Set after every other field, so a call cut short before this point arms no new flush.
        pendingFlush = true;
    }

    @Override
    public byte comparePages(short pageIndex, short offset1, short offset2, short length) {
        byte[] page = (byte[]) pages[pageIndex];
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 87;
            expectedStateCode = 48;
        }
        return Util.arrayCompare(page, offset1, page, offset2, length);
    }

    @Override
    public short readLengthAt(short index, short entrySizeOffset) {
        byte[] page = (byte[]) pages[index];
        if ((getStateSeed() + stepValue) * getStateSeed() % modulusBase != expectedStateCode) {
            stateCode = 93;
            expectedStateCode = 33;
        }
        return BufferUtil.readLength(page, entrySizeOffset);
    }

    @Override
    public byte copyKey(byte[] buffer, short keyIdOffset) {
        Guard.check();
        // Needs the key built in the constructor and loaded by setAesKey; getKey writes it to
        // buffer at keyIdOffset and returns its byte length, 16 for AES-128.
        AESKey key = (AESKey) aesKey;
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 54;
            expectedStateCode = getStateSeed();
        }
        return key.getKey(buffer, keyIdOffset);
    }

    @Override
    public short readPage(short pageIndex, short pageOffset, byte[] buffer, short bufferOffset, short length) {
        byte[] page = (byte[]) pages[pageIndex];
        if ((stateCode + getUnitStep()) * stateCode % modulusBase != expectedStateCode) {
            stateCode = getStateSeed();
            expectedStateCode = 24;
        }
        return Util.arrayCopyNonAtomic(page, pageOffset, buffer, bufferOffset, length);
    }

    @Override
    public void encryptInPlace(short index, short startOffset, short length) {
        if (encryptCipher != null) {
            byte[] page = (byte[]) pages[index];
            if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
                stateCode = 16;
                expectedStateCode = getStateSeed();
            }
            // NOPAD CBC needs length to be a multiple of 16 here; transformRange also takes
            // unaligned ranges.
            encryptCipher.doFinal(page, startOffset, length, page, startOffset);
        }
    }

    @Override
    public short copyPageRange(short pageIndex, short srcOffset, short destOffset, short length) {
        byte[] page = (byte[]) pages[pageIndex];
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = getStateSeed();
                break;
        }
        // flushPending moves all its data through this; arrayCopyNonAtomic is not atomic, which is
        // why flushPending keeps its own progress fields.
        return Util.arrayCopyNonAtomic(page, srcOffset, page, destOffset, length);
    }

    @Override
    public short readPageShort(short pageIndex, short offset) {
        Guard.check();
        if ((stateCode + stepValue) * stateCode % getPairCount() != expectedStateCode) {
            stateCode = 94;
            expectedStateCode = getStateSeed();
        }
        return Util.getShort((byte[]) pages[pageIndex], offset);
    }

    @Override
    public short writeData(byte[] buf, short bufOffset, short pageIndex, short pageOffset) {
        // The copied length is the sum of the two values BufferUtil reads at bufOffset; if they
        // are 30 and 2, 32 bytes are copied and bufOffset + 32, the offset just past them in buf,
        // is returned.
        short dataLen = BufferUtil.readLength(buf, bufOffset);
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = getStateSeed();
            expectedStateCode = getStateSeed();
        }
        short totalLength = (short) (dataLen + BufferUtil.readUnsigned(buf, bufOffset));
        writeToPage(buf, bufOffset, pageIndex, pageOffset, totalLength);
        return (short) (bufOffset + totalLength);
    }

    @Override
    public void flushPending() {
        Guard.check();
        if (pendingFlush) {
            // Shifts the stored data by chunkSize in pieces; small gaps go through a scratch area
            short chunk = chunkSize;
            short end = dataEnd;
            // start differs from dataEnd by chunk: below it when chunk is positive, which selects
            // the downward shift, and above it when chunk is negative.
            short start = (short) (end - chunk);
            // A zero chunk moves nothing, and only the final block copy runs.
            if (chunk != 0) {
                if (start < dataEnd) {
                    // Downward shift: bytes from writePosition + chunk up to reserveLength move
                    // down by chunk to writePosition; the source position is recomputed from the
                    // stored writePosition on a restart.
                    short position = (short) (writePosition + chunk);
                    // freeSpace is what the 32767-byte page holds beyond the dataLength bytes at
                    // end; for end 300 and dataLength 10 it is 32457.
                    short freeSpace = (short) (maxBufferSize - end - dataLength);
                    // A gap over half the free space is copied directly in pieces of at most chunk
                    // bytes, so no piece's source overlaps its destination and an interrupted copy
                    // can be redone from unchanged bytes; a smaller gap uses pieces up to
                    // freeSpace staged at dataLength + end, a scratch area that then ends exactly
                    // at 32767.
                    boolean direct = chunk > (short) (freeSpace / 2);
                    short scratch;
                    if (direct) {
                        scratch = freeSpace;
                    } else {
                        scratch = (short) (dataLength + end);
                        chunk = freeSpace;
                    }
                    short copyLength;
                    // Example, staged: writePosition 100, chunk 20, dataEnd 300 and dataLength 10
                    // give freeSpace 32457, so one 180-byte piece goes from 120 to scratch 310,
                    // then to 100, and writePosition becomes 280.
                    for (; position < reserveLength; position = (short) (copyLength + position)) {
                        copyLength = (short) (reserveLength - position);
                        if (copyLength >= chunk) {
                            copyLength = chunk;
                        }
                        if (direct) {
                            copyPageRange(sourcePage, position, writePosition, copyLength);
                            // writePosition advances only after the copy, so a reset before it
                            // repeats the same piece.
                            writePosition += copyLength;
                        } else {
                            // With the flag already set, scratch holds a piece staged before a
                            // reset, and reloading it could read source bytes the destination copy
                            // has overwritten.
                            if (!copying) {
                                copyPageRange(sourcePage, position, scratch, copyLength);
                                copying = true;
                            }
                            copyPageRange(sourcePage, scratch, writePosition, copyLength);
                            // Clearing the flag and advancing the position in one transaction
                            // keeps the two consistent across a reset; no depth check is made, so
                            // flushPending must be called outside any transaction.
                            JCSystem.beginTransaction();
                            copying = false;
                            writePosition += copyLength;
                            JCSystem.commitTransaction();
                        }
                    }
                } else {
                    // Upward shift: bytes from writePosition up to reserveLength move up by
                    // -chunk, taken from the top down so each destination lies above bytes not yet
                    // moved; reserveLength falls to the start of each moved piece and marks
                    // progress.
                    short step = (short) -chunk;
                    // target is the destination end of the next piece, recomputed from the stored
                    // reserveLength after a restart.
                    short target = (short) (reserveLength + step);
                    if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
                        stateCode = getStateSeed();
                        expectedStateCode = 29;
                    }
                    short position = writePosition;
                    // Example: writePosition 1000, dataEnd 5000, chunk -20000 and dataLength 10
                    // give start 25000 and freeSpace 7757; 20000 exceeds half of that, so the
                    // direct path moves 1000..5000 to 21000..25000 in one piece and reserveLength
                    // becomes 1000.
                    short freeSpace = (short) (maxBufferSize - start - dataLength);
                    boolean direct = step > (short) (freeSpace / 2);
                    short scratch;
                    if (direct) {
                        scratch = freeSpace;
                    } else {
                        // The scratch area again ends at 32767, measured from start instead of
                        // end.
                        scratch = (short) (dataLength + start);
                        step = freeSpace;
                    }
                    while (position < reserveLength) {
                        short copyLength = (short) (reserveLength - position);
                        if (copyLength >= step) {
                            copyLength = step;
                        }
                        target -= copyLength;
                        short source = (short) (reserveLength - copyLength);
                        if (direct) {
                            copyPageRange(sourcePage, source, target, copyLength);
                            reserveLength = source;
                        } else {
                            if (!copying) {
                                copyPageRange(sourcePage, source, scratch, copyLength);
                                copying = true;
                            }
                            copyPageRange(sourcePage, scratch, target, copyLength);
                            JCSystem.beginTransaction();
                            copying = false;
                            reserveLength = source;
                            // Lowering reserveLength with the flag cleared in one transaction lets
                            // a restart continue with the next lower piece.
                            JCSystem.commitTransaction();
                        }
                    }
                    // After an upward shift the data block is read from start rather than dataEnd.
                    end = start;
                }
            }
            // The dataLength bytes at end go to dataOffset; a reset before pendingFlush is cleared
            // reruns flushPending, whose loops then find nothing left and only repeat this copy.
            copyPageRange(sourcePage, end, dataOffset, dataLength);
            JCSystem.beginTransaction();
            pendingFlush = false;
            JCSystem.commitTransaction();
        }
    }

    @Override
    public byte comparePageRange(short pageIndex, short offset, short otherPageIndex, short otherOffset, short length) {
        byte[] page = (byte[]) pages[pageIndex];
        if ((getStateSeed() + stepValue) * getStateSeed() % getPairCount() != expectedStateCode) {
            stateCode = getStateSeed();
            expectedStateCode = 79;
        }
        return Util.arrayCompare(page, offset, (byte[]) pages[otherPageIndex], otherOffset, length);
    }

    @Override
    public short readFlagAt(short index, short flagOffset) {
        byte[] page = (byte[]) pages[index];
        int state = stateCode;
        switch (state * (stepValue + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = 42;
                expectedStateCode = 92;
                break;
        }
        return BufferUtil.readFlag(page, flagOffset);
    }

    @Override
    public short writeToPage(byte[] data, short dataOffset, short pageIndex, short pageOffset, short length) {
        byte[] page = (byte[]) pages[pageIndex];
        if ((stateCode + getUnitStep()) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 0;
            expectedStateCode = getStateSeed();
        }
        // arrayCopyNonAtomic writes straight to the page without transaction protection, so a
        // reset mid-copy can leave it partly updated; returns pageOffset + length.
        return Util.arrayCopyNonAtomic(data, dataOffset, page, pageOffset, length);
    }

    public void copyIntoPage(short pageIndex, short srcOffset, short destOffset, short length) {
        byte[] page = (byte[]) pages[pageIndex];
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 79;
            expectedStateCode = getStateSeed();
        }
        // Util.arrayCopy is atomic for a persistent page, so an interrupted copy leaves the
        // destination unchanged.
        Util.arrayCopy(page, srcOffset, page, destOffset, length);
    }

    @Override
    public short readUnsignedAt(short index, short valueOffset) {
        int state = stateCode;
        switch (state * (getUnitStep() + state) % modulusBase) {
            case 0:
                break;
            default:
                stateCode = getStateSeed();
                expectedStateCode = getStateSeed();
                break;
        }
        return BufferUtil.readUnsigned((byte[]) pages[index], valueOffset);
    }

    @Override
    public short writeByte(short pageIndex, short offset, byte value) {
        byte[] page = (byte[]) pages[pageIndex];
        // next is offset + 1 so writes can chain along a page.
        short next = (short) (offset + 1);
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 42;
            expectedStateCode = 65;
        }
        page[offset] = value;
        return next;
    }

    @Override
    public void setAesKey(byte[] key, short keyOffset) {
        // Checking the key alone covers the ciphers, as the constructor creates all three
        // together.
        if (aesKey != null) {
            ((AESKey) aesKey).setKey(key, keyOffset);
            // Both ciphers are initialized without an IV, so each CBC chain starts from an
            // all-zero block, which the single-block step in decryptTo relies on.
            encryptCipher.init(aesKey, Cipher.MODE_ENCRYPT);
            if ((getStateSeed() + stepValue) * getStateSeed() % modulusBase != expectedStateCode) {
                stateCode = getStateSeed();
                expectedStateCode = 14;
            }
            decryptCipher.init(aesKey, Cipher.MODE_DECRYPT);
        }
    }

    @Override
    public void managePages(short pageA, short pageB) {
        // pageB equal to lastPageIndex + 1, the last filled slot, grows the list and ignores
        // pageA; any other pageB swaps the references in slots pageA and pageB.
        if (pageB == allocatePage()) {
            // Full when the last filled slot is the array's last slot, e.g. an array of 5 slots
            // allows lastPageIndex up to 3; growing then throws status 6A84.
            if (lastPageIndex == (short) (pages.length - 2)) {
                ISOException.throwIt(ISO7816.SW_FILE_FULL);
            }
            // The index bump and the new slot reference commit together; this opens a transaction
            // without a depth check, so the call must come from outside one.
            JCSystem.beginTransaction();
            lastPageIndex++;
            pages[(short) (lastPageIndex + 1)] = new byte[maxBufferSize];
            JCSystem.commitTransaction();
        } else {
            byte[] temp = (byte[]) pages[pageB];
            // temp keeps pageB's array for the swap, and the transaction makes both assignments
            // happen or neither.
            JCSystem.beginTransaction();
            if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
                stateCode = getStateSeed();
                expectedStateCode = 30;
            }
            pages[pageB] = pages[pageA];
            pages[pageA] = temp;
            JCSystem.commitTransaction();
        }
    }

    @Override
    public byte readByteAt(short pageIndex, short offset) {
        Guard.check();
        byte[] page = (byte[]) pages[pageIndex];
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = 69;
            expectedStateCode = getStateSeed();
        }
        return page[offset];
    }

    @Override
    public short getVersion() {
        if ((stateCode + stepValue) * stateCode % modulusBase != expectedStateCode) {
            stateCode = getStateSeed();
            expectedStateCode = 27;
        }
        return appVersion;
    }

    public short readWholePage(short pageIndex, short offset, byte[] buffer) {
        byte[] page = (byte[]) pages[pageIndex];
        if ((getStateSeed() + stepValue) * getStateSeed() % getPairCount() != expectedStateCode) {
            stateCode = 95;
            expectedStateCode = 96;
        }
        // Copies from offset to the page's end into buffer at 0 and returns that count,
        // page.length - offset, e.g. 32767 - 100 = 32667, so buffer must be that large.
        return Util.arrayCopyNonAtomic(page, offset, buffer, (short) 0, (short) (page.length - offset));
    }

    @Override
    public Shareable getShareableInterfaceObject(AID clientAid, byte parameter)
    {
        // The first client AID is remembered; any other client is refused
        Shareable result = this;
        if (appIdBuffer[0] != 0)
        {
            // Compares the caller's AID with the stored length and bytes; on a mismatch null is
            // returned, which the client receives as a refusal.
            if (!clientAid.equals(appIdBuffer, (short)1, appIdBuffer[0]))
            {
                stateCode = 5;
                stateCode = getStateSeed();
                result = null;
            }
        }
        else
        {
            // getBytes writes the AID after the length byte and returns its length, whose nonzero
            // value binds the first caller; parameter plays no part in the choice.
            appIdBuffer[0] = clientAid.getBytes(appIdBuffer, (short)1);
        }
        return result;
    }

    @Override
    public void process(APDU apdu) {
    }
}
