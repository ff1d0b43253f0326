/*
 * Takes the place of LocalActivityManager for Robolectric tests. It keeps each started child, by
 * id and in start order, with its controller and its lifecycle state. startActivity builds a child
 * only once, attaches it to the host activity and creates it, then makes it current. The host's
 * dispatch calls set whether children may run and move the current child, or on stop every child,
 * through move, the single place where the state changes. A child is resumed only while the host
 * is resumed.
 */
package com.bridenia.mitmi.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host part: runs the activities of a TabActivity's tabs (LocalActivityManager) through
 * Robolectric's activity controllers, as children of the tab host (getParent()), and moves
 * them through their lifecycle with it. The framework's own path needs a device's
 * ActivityThread.
 */
@Implements(LocalActivityManager.class)
public class LocalActivities {

	/**
	 * The order of the lifecycle states; move acts only on the transitions it lists and ignores
	 * any other request.
	 */
	private static final int CREATED = 1, RESUMED = 2, PAUSED = 3, STOPPED = 4;

	@RealObject
	private LocalActivityManager real;

	/**
	 * Insertion order makes stop and removal go through the children in the order they were
	 * started.
	 */
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private final Map<String, Integer> states = new LinkedHashMap<>();
	private String current;
	/**
	 * Mirrors whether the host is resumed, as set by dispatchResume and dispatchPause.
	 */
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// Switching tabs pauses the old current child first, but only while the host runs.
		if (current != null && !current.equals(id) && resumed) {
			move(current, PAUSED);
		}
		if (!children.containsKey(id)) {
			// The manager's private mParent is the hosting activity, which becomes each child's
			// parent.
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
			ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
			org.robolectric.Shadows.shadowOf(child.get()).setParent(parent); // Robolectric's getParent() reads this
			ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
			child.get().getWindow().setContainer(parent.getWindow());
			children.put(id, child);
			// Only onCreate runs here; start and resume come from move once the host is resumed.
			child.create();
			states.put(id, CREATED);
		}
		current = id;
		if (resumed) {
			move(id, RESUMED);
		}
		return children.get(id).get().getWindow();
	}

	private void move(String id, int to) {
		ActivityController<? extends Activity> child = children.get(id);
		int state = states.get(id);
		// From CREATED: start, postCreate, resume and postResume run; from STOPPED, start and
		// resume; from PAUSED, only resume.
		if (to == RESUMED && state != RESUMED) {
			if (state != PAUSED) {
				child.start();
				if (state == CREATED) {
					child.postCreate(null);
				}
			}
			child.resume().postResume();
		} else if (to == PAUSED && state == RESUMED) {
			child.pause();
		} else if (to == STOPPED && (state == RESUMED || state == PAUSED)) {
			if (state == RESUMED) {
				child.pause();
			}
			child.stop();
		} else {
			return;
		}
		// The state is recorded only when a transition actually ran.
		states.put(id, to);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : children.get(current).get();
	}

	@Implementation
	protected String getCurrentId() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null) {
			move(current, RESUMED);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		resumed = false;
		if (current != null) {
			move(current, PAUSED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		// Every child stops, not only the current one.
		for (String id : children.keySet()) {
			move(id, STOPPED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		removeAllActivities();
	}

	@Implementation
	protected void removeAllActivities() {
		// move leaves a child that is only created as it is, but destroy still runs on it.
		for (String id : children.keySet()) {
			move(id, STOPPED);
			children.get(id).destroy();
		}
		// Clearing all the maps makes a later startActivity build new children.
		children.clear();
		states.clear();
		current = null;
	}
}
