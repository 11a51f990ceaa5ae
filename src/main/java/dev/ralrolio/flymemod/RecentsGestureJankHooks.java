/*
 * Wraps a RecentsView per-task update lambda so the TaskView it is handling is recorded in a
 * thread-local Request. During that call, onTaskListVisibilityChanged on the same task is skipped
 * when it repeats a completed visible call with the same changes value. Reentrant update calls on
 * one thread use a chain of nested Requests, so an inner update does not clobber the outer task.
 * Both the record and the remembered result are cleared when each update returns.
 */
package dev.ralrolio.flymemod;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

// Skips repeated identical visibility callbacks for a task within one visible-task-data update.
final class RecentsGestureJankHooks {
    private static final String RECENTS = "com.android.quickstep.views.RecentsView";
    private static final String TASK = "com.android.quickstep.views.TaskView";
    private static final String UPDATE = "lambda$loadVisibleTaskData$16";

    /**
     * Per-thread chain of Requests. After a top-level update ends, its Request stays set and is
     * reused by the next top-level call.
     */
    private final ThreadLocal<Request> current = new ThreadLocal<>();
    private final BooleanSupplier enabled;
    private final Class<?> taskType;
    private final Method update;
    private final Method loadVisible;
    private final Method accept;

    RecentsGestureJankHooks(ClassLoader loader, BooleanSupplier enabled) throws ReflectiveOperationException {
        this.enabled = enabled;
        taskType = loader.loadClass(TASK);
        Class<?> recents = loader.loadClass(RECENTS);
        // The exact parameter list must match, otherwise construction throws.
        update = recents.getDeclaredMethod(
            UPDATE,
            int.class,
            int.class,
            int.class,
            int.class,
            List.class,
            int.class,
            Integer.class,
            taskType
        );
        loadVisible = recents.getDeclaredMethod("loadVisibleTaskData", int.class);
        // This synthetic lambda method is looked up only to be passed to deoptimize.
        accept = loader
            .loadClass("com.android.quickstep.views.RecentsView$$ExternalSyntheticLambda46")
            .getDeclaredMethod("accept", Object.class, Object.class);
        taskType.getDeclaredMethod("onTaskListVisibilityChanged", boolean.class, int.class);
    }

    void install(SignalHooks.Installer installer, Consumer<Method> deoptimize) {
        installer.hook(
            RECENTS,
            UPDATE,
            chain -> {
                if (!enabled.getAsBoolean()) return chain.proceed();
                Request previous = current.get();
                Request request;
                // No Request means a new top-level one. An idle Request, with a null task, is
                // reused. A busy one hands the call to its nested child, which is created once and
                // then reused.
                if (previous == null) {
                    request = new Request();
                } else if (previous.task == null) {
                    request = previous;
                } else {
                    if (previous.nested == null) previous.nested = new Request();
                    request = previous.nested;
                }
                // Argument 7 is the taskType parameter, which is the TaskView this update handles.
                request.task = chain.getArg(7);
                current.set(request);
                try {
                    return chain.proceed();
                } finally {
                    request.task = null;
                    request.completed = false;
                    request.running = false;
                    current.set(previous == null ? request : previous);
                }
            },
            int.class,
            int.class,
            int.class,
            int.class,
            List.class,
            int.class,
            Integer.class,
            taskType
        );
        installer.hook(
            TASK,
            "onTaskListVisibilityChanged",
            chain -> {
                Request request = current.get();
                // Passes through when outside an update, for a different task, or for a reentrant
                // call made while this task's callback is already running.
                if (request == null || request.task != chain.getThisObject() || request.running) {
                    return chain.proceed();
                }
                boolean visible = (Boolean) chain.getArg(0);
                int changes = (Integer) chain.getArg(1);
                // Example: the first call (true, 5) runs and records changes 5 with completed
                // true. A second (true, 5) returns null without running. Calls (true, 6) or
                // (false, 5) run, and a false call leaves completed false, so the next visible
                // call runs too.
                if (visible && request.completed && request.changes == changes) return null;
                // Cleared before proceeding, so if proceed throws, no later call is suppressed on
                // the basis of this one.
                request.completed = false;
                request.running = true;
                try {
                    Object result = chain.proceed();
                    request.changes = changes;
                    request.completed = visible;
                    return result;
                } finally {
                    request.running = false;
                }
            },
            boolean.class,
            int.class
        );
        // Passes the update lambda, loadVisibleTaskData and the synthetic accept method to
        // deoptimize.
        deoptimize.accept(update);
        deoptimize.accept(loadVisible);
        deoptimize.accept(accept);
    }

    private static final class Request {
        Object task;
        int changes;
        boolean completed;
        boolean running;
        Request nested;
    }
}
