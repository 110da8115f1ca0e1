package app.securestore;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.base.SimulatorRuntime;
import com.licel.jcardsim.base.SimulatorSystem;

import java.lang.reflect.Method;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.JCSystem;

/**
 * The channel onto the Java Card simulator. Each channel starts with an empty card.
 */
public class DefaultAppletChannel implements AppletChannel {

    private final Simulator simulator = new Simulator();

    @Override
    public void installApplet(AID aid, AppletWriter writer, byte[] installData, short offset, byte length) {
        // The simulator registers an applet only under an AID that it has loaded.
        simulator.loadApplet(aid, Applet.class);
        writer.write(installData, offset, length);
    }

    @Override
    public AID lookupAid(byte[] buffer, short offset, byte length) {
        return JCSystem.lookupAID(buffer, offset, length);
    }

    @Override
    public Applet getApplet(AID aid) {
        // The simulator keeps its runtime and the runtime's applets to itself.
        try {
            Method getRuntime = SimulatorSystem.class.getDeclaredMethod("getRuntime");
            Method getApplet = SimulatorRuntime.class.getDeclaredMethod("getApplet", AID.class);
            getRuntime.setAccessible(true);
            getApplet.setAccessible(true);
            return (Applet) getApplet.invoke(getRuntime.invoke(null), aid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the byte to the selected applet as a command of its own.
     */
    @Override
    public void writeByte(byte data) {
        simulator.transmitCommand(new byte[] {data});
    }

    @Override
    public void reset() {
        simulator.reset();
    }

    @Override
    public ChannelResponse select(AID aid) {
        return new ChannelResponse(simulator.selectAppletWithResult(aid));
    }

    @Override
    public ChannelResponse transmit(ChannelCommand command) {
        return new ChannelResponse(simulator.transmitCommand(command.getBytes()));
    }

    @Override
    public void close() {
        simulator.resetRuntime();
    }
}
