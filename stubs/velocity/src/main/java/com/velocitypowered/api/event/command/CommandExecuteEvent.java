// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;

/** The command is given without its leading slash. */
public final class CommandExecuteEvent implements ResultedEvent<CommandExecuteEvent.CommandResult> {
    private final CommandSource commandSource;
    private final String command;
    private CommandResult result = CommandResult.allowed();

    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() { return commandSource; }
    public String getCommand()              { return command; }
    @Override public CommandResult getResult()           { return result; }
    @Override public void setResult(CommandResult result) { this.result = result; }

    public static final class CommandResult implements ResultedEvent.Result {
        private static final CommandResult ALLOWED = new CommandResult(true);
        private final boolean status;

        private CommandResult(boolean status) { this.status = status; }

        /**
         * Only allowed() exists here; Velocity's CommandResult also has denied() and forwarding
         * results, so every result this stub builds is allowed.
         */
        public static CommandResult allowed() { return ALLOWED; }
        @Override public boolean isAllowed()  { return status; }
    }
}
