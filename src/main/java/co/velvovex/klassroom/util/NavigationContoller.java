package co.velvovex.klassroom.util;

import android.app.Activity;

import co.velvovex.klassroom.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Named stacks of activities, one per flow. An activity opened with the extra "navigation_root"
 * starts the stack of that name, one opened with "navigation" is pushed onto it (see
 * BaseActivity). pop closes one screen, popToRoot closes all screens above the root, and dismiss
 * closes the whole flow. Without a name an activity belongs to no stack and these calls only close
 * it.
 */
public class NavigationContoller {

    private static final NavigationContoller instance = new NavigationContoller();

    private final HashMap<String, ArrayList<Activity>> stacks = new HashMap<>();

    public static NavigationContoller getInstance() {
        return instance;
    }

    /**
     * Starts the stack named name with the activity as its root, replacing a stack of that name.
     */
    public void initWithRootActivity(String name, Activity activity) {
        if (name == null) {
            return;
        }
        ArrayList<Activity> stack = new ArrayList<>();
        stack.add(activity);
        stacks.put(name, stack);
    }

    public void push(String name, Activity activity) {
        if (name == null) {
            return;
        }
        ArrayList<Activity> stack = stack(name);
        if (stack == null) {
            stack = new ArrayList<>();
            stacks.put(name, stack);
        }
        stack.remove(activity);
        stack.add(activity);
    }

    /**
     * Closes the activity, sliding back to the screen below it.
     */
    public void pop(String name, Activity activity) {
        ArrayList<Activity> stack = stack(name);
        if (stack != null) {
            stack.remove(activity);
            if (stack.isEmpty()) {
                stacks.remove(name);
            }
        }
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
    }

    /**
     * Closes every screen of the stack above its root, the given activity included.
     */
    public void popToRoot(String name, Activity activity) {
        ArrayList<Activity> stack = stack(name);
        if (stack != null) {
            while (stack.size() > 1) {
                Activity top = stack.remove(stack.size() - 1);
                if (top != activity) {
                    top.finish();
                }
            }
        }
        if (stack == null || !stack.contains(activity)) {
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
        }
    }

    /**
     * Closes the whole flow: every screen of the stack, and the given activity, which leaves by
     * sliding down.
     */
    public void dismiss(String name, Activity activity) {
        dismiss(name, activity, R.anim.slide_up_leave);
    }

    /**
     * As dismiss, with the given exit animation for the activity.
     */
    public void dismiss(String name, Activity activity, int exitAnimation) {
        ArrayList<Activity> stack = name == null ? null : stacks.remove(name);
        if (stack != null) {
            for (Activity a : stack) {
                if (a != activity) {
                    a.finish();
                }
            }
        }
        activity.finish();
        activity.overridePendingTransition(R.anim.noanim, exitAnimation);
    }

    /**
     * True when the activity is the first screen of the stack named name.
     */
    public boolean isRoot(String name, Activity activity) {
        ArrayList<Activity> stack = stack(name);
        return stack != null && !stack.isEmpty() && stack.get(0) == activity;
    }

    /**
     * The stack named name without the activities already destroyed; null when there is none.
     */
    private ArrayList<Activity> stack(String name) {
        if (name == null) {
            return null;
        }
        ArrayList<Activity> stack = stacks.get(name);
        if (stack != null) {
            stack.removeIf(Activity::isDestroyed);
        }
        return stack;
    }
}
