package app.securestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;

import org.junit.Test;

public class SeosFileSystemTest {

    private final SessionContext context = new SessionContext();
    private final FileSystemRequest request = new FileSystemRequest(new byte[] {0x11, 0x22});
    private final SeosFileSystem fileSystem = new SeosFileSystem(new DefaultAppletChannel(), context);

    @Test
    public void cardCallsFailBeforeAnUpload() {
        assertThrows(SecureElementException.class, fileSystem::getResponse);
        assertThrows(SecureElementException.class, () -> fileSystem.transmit(SeosApduFactory.clearFileSystemCommand()));
        assertThrows(SecureElementException.class, fileSystem::getFileSystemApplet);
        assertThrows(SecureElementException.class, fileSystem::initializeFileSystem);
        assertFalse(fileSystem.isOpen());
    }

    @Test
    public void uploadInstallsBothApplets() {
        fileSystem.uploadFileSystem(FileSystemData.getDefault(), request);

        assertTrue(fileSystem.isOpen());
        FileSystemApplet fileSystemApplet = fileSystem.getFileSystemApplet();
        assertTrue(fileSystemApplet instanceof ApduWriter);
        assertSame(request, fileSystemApplet.getRequest());
        assertSame(context, fileSystemApplet.getContext());
        assertEquals(0x9000, fileSystem.getResponse().getStatusWord());
        assertArrayEquals(request.getParameters(), fileSystem.getResponse().getData());
    }

    @Test
    public void initializeClearsAndConfiguresTheSeosApplet() throws Exception {
        fileSystem.uploadFileSystem(FileSystemData.getDefault(), request);
        fileSystem.getResponse();
        assertEquals(0x9000, fileSystem.transmit(SeosApduFactory.clearFileSystemCommand()).getStatusWord());
        assertArrayEquals(new byte[0], fileSystem.getResponse().getData());

        fileSystem.initializeFileSystem();

        assertArrayEquals(FileSystemData.getDefault().getFileSystemConfig(), fileSystem.getResponse().getData());
    }

    @Test
    public void unknownCommandsGetAnErrorAndCloseEndsTheSession() throws Exception {
        fileSystem.uploadFileSystem(FileSystemData.getDefault(), request);
        fileSystem.getResponse();
        fileSystem.sendByte((byte) 0x80);

        assertEquals(0x6D00, fileSystem.transmit(new ApduCommand(new byte[] {(byte) 0x80, 0x01, 0x00, 0x00})).getStatusWord());
        fileSystem.close();
        assertFalse(fileSystem.isOpen());
    }

    @Test
    public void factoryGivesSessions() {
        SeosSessionFactory factory = new SeosSessionFactory();

        assertNotNull(factory.newSession(null, null, null, null, null, null));
        assertNotNull(factory.newEmptySession());
    }
}
