// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {
    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer()  { return player; }
    public String getMessage() { return message; }
    @Override public ChatResult getResult()           { return result; }
    @Override public void setResult(ChatResult result) { this.result = result; }

    public static final class ChatResult implements ResultedEvent.Result {
        private static final ChatResult ALLOWED = new ChatResult(true);
        private static final ChatResult DENIED = new ChatResult(false);
        private final boolean status;

        private ChatResult(boolean status) { this.status = status; }

        /**
         * Velocity's ChatResult also offers message(String) to change the text; here a result can
         * only allow or deny it.
         */
        public static ChatResult allowed()   { return ALLOWED; }
        public static ChatResult denied()    { return DENIED; }
        @Override public boolean isAllowed() { return status; }
    }
}
