package pagestore;

import javacard.framework.Shareable;

/**
 * The page store that PageStoreApplet lends to its first client through the Shareable interface.
 */
public interface PageStore extends Shareable {

    void transformRange(short index, short startOffset, short length, byte[] temp, short tempOffset);

    short decryptTo(short index, short startOffset, byte[] temp, short tempOffset, short length);

    short copyPage(short srcIndex, short srcOffset, short destIndex, short destOffset, short length);

    short getPageCount();

    short setShortInPage(short pageIndex, short offset, short value);

    short getLastPageIndex();

    byte comparePage(byte[] buffer, short offset, short pageIndex, short pageOffset, short length);

    short readShortAt(short pageIndex, short offset);

    void removePage(short pageIndex);

    short allocatePage();

    short applyChecksum(short pageIndex, short offset, short length, short value);

    void initialize(short sourcePage, short chunkSize, short writePosition, short dataOffset, short dataLength, short dataEnd);

    byte comparePages(short pageIndex, short offset1, short offset2, short length);

    short readLengthAt(short index, short entrySizeOffset);

    byte copyKey(byte[] buffer, short keyIdOffset);

    short readPage(short pageIndex, short pageOffset, byte[] buffer, short bufferOffset, short length);

    void encryptInPlace(short index, short startOffset, short length);

    short copyPageRange(short pageIndex, short srcOffset, short destOffset, short length);

    short readPageShort(short pageIndex, short offset);

    short writeData(byte[] buf, short bufOffset, short pageIndex, short pageOffset);

    void flushPending();

    byte comparePageRange(short pageIndex, short offset, short otherPageIndex, short otherOffset, short length);

    short readFlagAt(short index, short flagOffset);

    short writeToPage(byte[] data, short dataOffset, short pageIndex, short pageOffset, short length);

    short readUnsignedAt(short index, short valueOffset);

    short writeByte(short pageIndex, short offset, byte value);

    void setAesKey(byte[] key, short keyOffset);

    void managePages(short pageA, short pageB);

    byte readByteAt(short pageIndex, short offset);

    short getVersion();
}
