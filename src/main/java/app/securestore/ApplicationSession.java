package app.securestore;

import java.util.List;

/**
 * A Seos application session over its pending commands.
 */
public class ApplicationSession {

    private final List<?> commands;

    public ApplicationSession(List<?> commands) {
        this.commands = commands;
    }
}
