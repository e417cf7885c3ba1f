package plus.awt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.EnumMap;
import java.util.Map;

import plus.reflect.Listener;

/**
 * Routes each mouse event to the Listener whose name equals the event method's name. Events with
 * no listener fall back to MouseAdapter's empty handlers.
 */
public final class Mouse extends MouseAdapter {

	private enum EventName {
		mouseClicked,
		mouseDragged,
		mouseEntered,
		mouseExited,
		mouseMoved,
		mousePressed,
		mouseReleased,
		mouseWheelMoved
		;
	}

	// the listeners of this adapter, by event name
	private final Map<EventName, Listener> listeners = new EnumMap<>(EventName.class);

	/**
	 * @param first Listener
	 * @param second Listener
	 */
	public Mouse(Listener first, Listener second) {
		super();
		append(new Listener[] { first, second });
	}

	@Deprecated
	Mouse(Listener[] listeners) {
		super();
		append(listeners);
	}

	// each listener is bound to the event of the same name
	private void append(Listener[] listeners) {
		for (Listener x : listeners) {
			// valueOf throws IllegalArgumentException for a name that is not an EventName
			// constant. A later listener with the same name replaces the earlier one.
			this.listeners.put(EventName.valueOf(x.getName()), x);
		}
	}

	/**
	 * Returns true only when no listener is bound, so callers then run the superclass handler.
	 */
	private boolean isEnable(EventName name, MouseEvent e) {
		Listener listener = listeners.get(name);
		if (null != listener) {
			listener.apply(e);
			return false;
		}
		return true;
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (isEnable(EventName.mouseClicked, e)) {
			super.mouseClicked(e);
		}
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		if (isEnable(EventName.mouseDragged, e)) {
			super.mouseDragged(e);
		}
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if (isEnable(EventName.mouseEntered, e)) {
			super.mouseEntered(e);
		}
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		if (isEnable(EventName.mouseExited, e)) {
			super.mouseExited(e);
		}
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		isEnable(EventName.mouseMoved, e);
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (isEnable(EventName.mousePressed, e)) {
			super.mousePressed(e);
		}
	}

	/**
	 * @param e MouseEvent
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (isEnable(EventName.mouseReleased, e)) {
			super.mouseReleased(e);
		}
	}

	/**
	 * @param e MouseWheelEvent
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		isEnable(EventName.mouseWheelMoved, e);
	}

}
