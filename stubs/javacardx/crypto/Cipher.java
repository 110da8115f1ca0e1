package javacardx.crypto;

import com.licel.jcardsim.crypto.SymmetricCipherImpl;

import javacard.security.CryptoException;
import javacard.security.Key;

/**
 * Stand-in for the Java Card simulator's Cipher, which refuses external access
 * (CryptoException NO_SUCH_ALGORITHM) that PageStoreApplet asks for. The abstract methods are the
 * simulator's; getInstance hands every request on to the simulator's symmetric cipher.
 */
public abstract class Cipher {

    public static final byte ALG_AES_BLOCK_128_CBC_NOPAD = 13;
    public static final byte MODE_DECRYPT = 1;
    public static final byte MODE_ENCRYPT = 2;

    protected Cipher() {
    }

    public static final Cipher getInstance(byte algorithm, boolean externalAccess) throws CryptoException {
        return new SymmetricCipherImpl(algorithm);
    }

    public abstract void init(Key theKey, byte theMode) throws CryptoException;

    public abstract void init(Key theKey, byte theMode, byte[] bArray, short bOff, short bLen) throws CryptoException;

    public abstract byte getAlgorithm();

    public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException;

    public abstract short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException;
}
