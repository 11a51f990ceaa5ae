/*
 * Reports through a Boolean callback whether a recents animation is running, combining three
 * signals: a recents transition starting in the shell handler, a recents controller being cleaned
 * up, and the command queue's state change. The constructor resolves and checks every class and
 * method it relies on, so a missing one throws before install adds any hooks. handler remembers
 * the last handler that started a transition, so the cleanUp hook can inspect its controller list.
 */
package dev.ralrolio.flymemod;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;

final class AppNavigationRecentsHooks {
    private static final String COMMANDS = "com.android.systemui.statusbar.CommandQueue";
    private static final String HANDLER = "com.android.wm.shell.recents.RecentsTransitionHandler";
    private final Field controllers;
    private final Class<?> applicationThread;
    private final Class<?> animationRunner;
    /**
     * volatile because it is written in one hook and read in another, which may run on different
     * threads.
     */
    private volatile Object handler;

    AppNavigationRecentsHooks(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> handler = loader.loadClass(HANDLER);
        applicationThread = loader.loadClass("android.app.IApplicationThread");
        animationRunner = loader.loadClass("com.android.wm.shell.recents.IRecentsAnimationRunner");
        controllers = handler.getDeclaredField("mControllers");
        controllers.setAccessible(true);
        // These lookups are made only to check that the methods exist, and their results are
        // discarded.
        handler.getDeclaredMethod("startRecentsTransition", PendingIntent.class, Intent.class,
                Bundle.class, applicationThread, animationRunner);
        loader.loadClass(HANDLER + "$RecentsController").getDeclaredMethod("cleanUp");
        loader.loadClass(COMMANDS).getDeclaredMethod("onRecentsAnimationStateChanged", boolean.class);
    }

    void install(SignalHooks.Installer installer, Consumer<Boolean> animation) {
        installer.hook(HANDLER, "startRecentsTransition", chain -> {
            handler = chain.getThisObject();
            animation.accept(true);
            Object result = chain.proceed();
            // true is reported before the original runs. If the original returns null and no
            // controllers are left, the start is treated as having produced nothing, and false is
            // reported.
            if (result == null && ((List<?>) controllers.get(handler)).isEmpty()) animation.accept(false);
            return result;
        }, PendingIntent.class, Intent.class, Bundle.class, applicationThread, animationRunner);
        installer.hook(HANDLER + "$RecentsController", "cleanUp", chain -> {
            Object result = chain.proceed();
            Object current = handler;
            // false is reported only once the last controller has been cleaned up. Before any
            // transition has started, handler is null and nothing is reported.
            if (current != null && ((List<?>) controllers.get(current)).isEmpty()) animation.accept(false);
            return result;
        });
        installer.hook(COMMANDS, "onRecentsAnimationStateChanged", chain -> {
            // The command queue's own flag is passed on as is, before the original runs.
            animation.accept((Boolean) chain.getArg(0));
            return chain.proceed();
        }, boolean.class);
    }
}
