// Stand-in for the LuckPerms event bus, which no registry serves: delivers events to subscribers.
package standin.luckperms;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;

/** Delivers each posted event, on the posting thread, to the active subscriptions of its type. */
final class StandInEventBus implements EventBus {

    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    record Subscription<T extends LuckPermsEvent>(Class<T> getEventClass, Consumer<? super T> getHandler,
                                                   AtomicBoolean active) implements EventSubscription<T> {
        @Override public boolean isActive() { return active.get(); }
        @Override public void close()       { active.set(false); }
    }

    @Override
    public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Class<T> eventClass, Consumer<? super T> handler) {
        Subscription<T> subscription = new Subscription<>(eventClass, handler, new AtomicBoolean(true));
        subscriptions.add(subscription);
        return subscription;
    }

    /**
     * The plugin argument is ignored here, so the subscription is not bound to that plugin;
     * LuckPerms drops subscriptions bound to a plugin when that plugin is disabled.
     */
    @Override
    public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Object plugin, Class<T> eventClass,
                                                                     Consumer<? super T> handler) {
        return subscribe(eventClass, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends LuckPermsEvent> Set<EventSubscription<T>> getSubscriptions(Class<T> eventClass) {
        return subscriptions.stream().filter(s -> s.getEventClass() == eventClass)
                .map(s -> (EventSubscription<T>) s).collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    void post(LuckPermsEvent event) {
        for (Subscription<?> s : subscriptions) {
            if (s.isActive() && s.getEventClass().isInstance(event)) {
                ((Consumer<LuckPermsEvent>) s.getHandler()).accept(event);
            }
        }
    }
}
