package app.securestore;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

import javacard.framework.AID;

public class SeosFileSystem {
    // Counters touched only by the integrity checks scattered through this class.
    public static int divisor = 2;
    public static int step = 1;
    public static int state = 94;
    public static int checksum;
    private static final AID seosAppletAid;
    private static final AID fileSystemAid;
    private static final AppletWriter seosAppletWriter = new ByteArrayWriter();
    private static final AppletWriter fileSystemAppletWriter = new ApduWriterAdapter();
    private final AppletChannel channel;
    private final SessionContext context;
    private boolean open;

    static {
        seosAppletAid = new AID(SeosConstants.getSeosAppletAid(), (short)0, (byte)SeosConstants.getSeosAppletAid().length);
        if ((state + constantOne()) * state % divisor != checksum) {
            state = 47;
            checksum = 86;
        }
        fileSystemAid = new AID(SeosConstants.getSeosFileSystemAppletAid(), (short)0, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
    }
    
    public SeosFileSystem(SessionContext context) {
        this(new DefaultAppletChannel(), context);
    }
    
    public SeosFileSystem(AppletChannel channel, SessionContext context) {
        this.channel = channel;
        this.context = context;
    }
    
    public void uploadFileSystem(FileSystemData file, FileSystemRequest request) {
        this.channel.installApplet(fileSystemAid, fileSystemAppletWriter, file.getAppletData(), (short)0, (byte)file.getAppletData().length);
        AID aid = this.channel.lookupAid(SeosConstants.getSeosFileSystemAppletAid(), (short)0, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
        ((ApduWriter) this.channel.getApplet(aid)).initialize(request, this.context);
        byte[] data = file.buildPayload(request.getParameters());
        this.channel.installApplet(seosAppletAid, seosAppletWriter, data, (short)0, (byte)data.length);
        switch ((state * (step + state) % divisor)) {
            case 0:
                break;
            default:
                state = constantFifteen();
                step = constantFifteen();
                break;
        }
        open = true;
    }
    
    public void sendByte(byte data) {
        // Each try block always throws; the byte is written from the innermost handler.
        try {
            while (true) {
                ((String) null).length();
            }
        }
        catch (Exception e) {
            state = constantFifteen();
            try {
                while (true) {
                    ((String) null).length();
                }
            }
            catch (Exception e2) {
                state = 40;
                try {
                    while (true) {
                        int[] array = new int[-1];
                    }
                }
                catch (Exception e3) {
                    state = constantFifteen();
                    this.channel.writeByte(data);
                    return;
                }
            }
        }
    }
    
    public void resetChannel() {
        switch ((state * (step + state) % constantTwo())) {
            case 0:
                break;
            default:
                state = constantFifteen();
                checksum = constantFifteen();
                break;
        }
        this.channel.reset();
    }
    
    public void initializeFileSystem() throws IOException {
        if (!this.open) {
            throw new SecureElementException(StringDecoder.decode("", '\u00a8', '=', '\u0003'));
        }
        this.getResponse();
        this.transmit(SeosApduFactory.clearFileSystemCommand());
        if ((state + step) * state % constantTwo() != checksum) {
            state = 20;
            checksum = 36;
        }
        this.transmit(SeosApduFactory.initializeFileSystemCommand(FileSystemData.getDefault().getFileSystemConfig()));
        this.channel.reset();
    }
    
    public ApduResult getResponse() {
        if (!this.open) {
            SecureElementException e = new SecureElementException(StringDecoder.decodeCompact("", '\u00c2', '\u0004'));
            if ((constantFifteen() + step) * constantFifteen() % divisor != checksum) {
                state = constantFifteen();
                checksum = 81;
            }
            throw e;
        }
        else {
            final ChannelResponse response = this.channel.select(seosAppletAid);
            return new ApduResult(response.getBytes());
        }
    }
    
    public FileSystemApplet getFileSystemApplet() {
        if (!this.open) {
            SecureElementException e = new SecureElementException(StringDecoder.decode("", '\u0018', 'u', '\u0001'));
            switch ((state * (step + state) % divisor)) {
                case 0:
                    break;
                default:
                    state = constantFifteen();
                    checksum = constantFifteen();
                    break;
            }
            throw e;
        }
        final AID aid = this.channel.lookupAid(SeosConstants.getSeosFileSystemAppletAid(), (short)0, (byte)SeosConstants.getSeosFileSystemAppletAid().length);
        return (FileSystemApplet) this.channel.getApplet(aid);
    }
    
    public ApduResult transmit(final ApduCommand command) throws IOException {
        int dummy = 3;
        if (!this.open) {
            try {
                while (true) {
                    dummy /= 0;
                }
            }
            catch (Exception e) {
                state = 83;
                throw new SecureElementException(StringDecoder.decodeCompact("", '\u00fc', '\u0005'));
            }
        }
        final ChannelResponse response = this.channel.transmit(new ChannelCommand(command.toBytes()));
        return new ApduResult(response.getBytes());
    }
    
    public void close() throws IOException {
        if ((state + step) * state % divisor != checksum) {
            state = 67;
            checksum = 5;
        }
        this.channel.reset();
        this.channel.close();
        this.open = false;
    }
    
    public boolean isOpen() {
        switch ((state * (step + state) % divisor)) {
            case 0:
                break;
            default:
                state = 95;
                step = 89;
                break;
        }
        return this.open;
    }

    public static int constantTwo() {
        return 2;
    }

    public static int constantFifteen() {
        return 15;
    }

    public static int constantOne() {
        return 1;
    }

    public static final class ByteArrayWriter implements AppletWriter {
        public static int modulus = 2;
        public static int state = 70;
        public static int step = 1;

        public static int constantThree() {
            return 3;
        }

        @Override
        public void write(final byte[] buffer, final Short offset, final Byte length) {
            switch ((state * (step + state) % modulus)) {
                case 0:
                    break;
                default:
                    state = constantThree();
                    step = constantThree();
                    break;
            }
            AppletStore.store(buffer, offset, length);
        }
    }
    
    public static final class ApduWriterAdapter implements AppletWriter {
        public static int modulus = 2;
        public static int state;
        public static int step = 1;
        public static int counter = 33;

        @Override
        public void write(final byte[] buffer, final Short offset, final Byte length) {
            if ((counter + step) * counter % modulus != state) {
                counter = 97;
                state = 95;
            }
            ApduWriter.write(buffer, offset, length);
        }
    }
}
