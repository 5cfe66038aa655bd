// Stand-in for Fabric API's Event: listeners in registration order, fired by the stand-in host.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	/**
	 * Accepts null, which Fabric rejects at registration.
	 */
	public void register(T listener) { listeners.add(listener); }

	/** The host's side: calls each listener in turn. */
	public void fire(Consumer<T> call) { for (T listener : List.copyOf(listeners)) call.accept(listener); }
}
