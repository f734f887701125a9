/*
 * Keeps two lists of added components: services, which are BaseRiverService instances, and agents,
 * whose class carries RiverAgentClass. It also keeps one list of event handlers taken from both.
 * start runs three passes in a fixed order: services are inited and started in the order added,
 * agents get their RiverInit fields filled, and then services are told the container is up.
 * publish runs on the caller's thread and passes the event to each matching handler in the order
 * registered. A failing handler is logged, and the handlers after it still run. Service lookup
 * checks the built-in logging and time services before the added ones.
 */
package com.cysavel.river.base.container;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.core.RiverContainer;
import com.cysavel.river.core.RiverContext;
import com.cysavel.river.core.annotation.RiverAgentClass;
import com.cysavel.river.core.annotation.RiverEventHandler;
import com.cysavel.river.core.annotation.RiverInit;
import com.cysavel.river.core.service.RiverLoggingService;
import com.cysavel.river.core.service.RiverTimeService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds services (BaseRiverService) and agents (@RiverAgentClass), starts them and hands each
 * published event to their @RiverEventHandler methods. A RiverLoggingService and a
 * RiverTimeService are always there.
 */
public class DefaultRiverContainer implements RiverContainer {

	private static final Logger log = LoggerFactory.getLogger(DefaultRiverContainer.class);

	/**
	 * A UUID string is grouped 8-4-4-4-12, so this is its first eight hex digits. It names the
	 * logging service's logger and the timer thread.
	 */
	private final String id = UUID.randomUUID().toString().substring(0, 8);
	private final RiverLoggingService loggingService = new RiverLoggingService(id);
	/**
	 * Field initializers run in order, so id is already set when the time service's thread factory
	 * later reads it through getId.
	 */
	private final RiverTimeService timeService = new RiverTimeService(this);
	private final List<BaseRiverService> services = new ArrayList<>();
	private final List<Object> agents = new ArrayList<>();
	/**
	 * publish iterates a snapshot. A timer-thread publish, or an add made while an event is being
	 * handled, throws no ConcurrentModificationException, and a handler added mid-publish misses
	 * the current event.
	 */
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private final RiverContext context = new RiverContext() {
		@Override
		public RiverContainer getContainer() {
			return DefaultRiverContainer.this;
		}

		@Override
		public <T> T getService(Class<T> serviceType) {
			return DefaultRiverContainer.this.getService(serviceType);
		}
	};

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Takes a service or an agent; anything else is refused.
	 */
	public void add(Object component) {
		if (component instanceof BaseRiverService) {
			services.add((BaseRiverService) component);
		} else if (component.getClass().isAnnotationPresent(RiverAgentClass.class)) {
			agents.add(component);
		} else {
			throw new IllegalArgumentException("Neither a service nor an agent: " + component.getClass().getName());
		}
		// getMethods lists only public methods, inherited ones included. Non-public handlers and
		// handlers with another parameter count are skipped silently, and adding the same object
		// twice registers its handlers twice.
		for (Method method : component.getClass().getMethods()) {
			if (method.isAnnotationPresent(RiverEventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(new Handler(component, method));
			}
		}
	}

	/**
	 * Inits and starts the services in the order added, fills the agents' @RiverInit fields, then
	 * calls onContainerStart on every service.
	 */
	public void start() {
		for (BaseRiverService service : services) {
			service.init(context);
			service.start();
		}
		// A RiverInit field with no matching service throws here, after every service has started
		// and before any onContainerStart.
		for (Object agent : agents) {
			initAgent(agent);
		}
		for (BaseRiverService service : services) {
			service.onContainerStart();
		}
		log.info("Container {} started", id);
	}

	/**
	 * Stops the services in reverse order and cancels the timers.
	 */
	public void shutdown() {
		// Stops run in reverse of start order. A RuntimeException from one stop is logged, and the
		// remaining services still stop.
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				services.get(i).stop();
			} catch (RuntimeException e) {
				log.error("Error stopping service {}", services.get(i).getId(), e);
			}
		}
		// Timers are cancelled only after every stop, so a timer can still fire while services are
		// stopping.
		timeService.shutdown();
		log.info("Container {} stopped", id);
	}

	@Override
	public void publish(Object event) {
		// An event that no handler's parameter type accepts is dropped. A null event matches
		// nothing, because isInstance(null) is false.
		for (Handler handler : handlers) {
			if (handler.eventType.isInstance(event)) {
				try {
					handler.method.invoke(handler.target, event);
				} catch (InvocationTargetException e) {
					// The handler's own exception is logged, not the reflective wrapper, and
					// dispatch goes on.
					log.error("Handler {} failed on {}", handler.method, event, e.getCause());
				} catch (IllegalAccessException e) {
					log.error("Handler {} can't be called", handler.method, e);
				}
			}
		}
	}

	/**
	 * The first match wins. getService(Object.class) gives the logging service, and
	 * getService(BaseRiverService.class) gives the first service added, because neither built-in
	 * extends BaseRiverService.
	 */
	private <T> T getService(Class<T> serviceType) {
		if (serviceType.isInstance(loggingService)) {
			return serviceType.cast(loggingService);
		}
		if (serviceType.isInstance(timeService)) {
			return serviceType.cast(timeService);
		}
		for (BaseRiverService service : services) {
			if (serviceType.isInstance(service)) {
				return serviceType.cast(service);
			}
		}
		return null;
	}

	private void initAgent(Object agent) {
		// Walks superclasses too, so inherited private RiverInit fields are filled.
		for (Class<?> type = agent.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(RiverInit.class)) {
					// Any field type the context is an instance of gets the context, for example
					// an Object field. Other types go through the service lookup.
					Object value = field.getType().isInstance(context) ? context : getService(field.getType());
					if (value == null) {
						throw new IllegalStateException("No service for " + field);
					}
					try {
						// Needed for non-public fields such as the package-private ones in the
						// tests.
						field.setAccessible(true);
						field.set(agent, value);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("Can't set " + field, e);
					}
				}
			}
		}
	}

	private static class Handler {
		private final Object target;
		private final Method method;
		private final Class<?> eventType;

		Handler(Object target, Method method) {
			this.target = target;
			this.method = method;
			// The handler's type is its parameter type. For a primitive parameter type isInstance
			// is always false, so such a handler never fires.
			this.eventType = method.getParameterTypes()[0];
			// Lets invoke reach public methods declared in non-public classes, such as the tests'
			// nested services.
			method.setAccessible(true);
		}
	}
}
