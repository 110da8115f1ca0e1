/*
 * Produces ApplicationSession objects, each built over an empty list. The public static counters
 * are shared by every instance and are read and written only by the switch in newSession; they
 * play no part in the returned session.
 */
package app.securestore;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;

import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class SeosSessionFactory {
    public static int offset;
    public static int divisor;
    public static int state;

    static {
        offset = 1;
        divisor = 2;
        state = 96;
    }

    public static int constantFortyOne() {
        return 41;
    }
    
    public ApplicationSession newSession(final MobileKeysCallback callback, final MobileKeysContext context, final ApplicationOutput applicationOutput, final SessionListener sessionListener, final Queue<PendingCommand> pendingCommands, final List<ApplicationProperty> applicationProperties) {
        final ApplicationSession applicationSession = new ApplicationSession(Collections.emptyList());
        // While offset is 1 and divisor is 2, state times (state plus one) is a product of
        // consecutive integers and so is even, so case 0 is taken. For example, 96 times 97 is
        // 9312, remainder 0.
        switch (state * (offset + state) % divisor) {
            case 0:
                break;
            default:
                state = constantFortyOne();
                offset = 60;
                break;
        }
        return applicationSession;
    }
    
    public ApplicationSession newEmptySession() {
        // The loop always throws, so the session is built in the handler.
        try {
            while (true) {
                ((String) null).length();
            }
        }
        catch (Exception ex) {
            return new ApplicationSession(Collections.emptyList());
        }
    }
}
