/*
 * Runs a list of added hookers, in the order they were added, inside one framework interception
 * and then lets the original call run. Each intercepted call gets its own Call object, which hands
 * itself to each hooker as the chain. A hooker's proceed runs the next hooker, and the last
 * proceed calls the framework chain. Replaced arguments or receivers are kept in the Call only
 * while the nested proceed runs. Adding hookers replaces the whole array, so calls already running
 * keep the list they started with.
 */
package dev.ralrolio.flymemod;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the added hookers in order on top of a single framework hook, then calls the original.
 */
final class ImageDrawHookChain implements XposedInterface.Hooker {
    /**
     * The array is never changed after it is published; add swaps in a new array, and volatile
     * makes the new one visible to intercept without a lock.
     */
    private volatile XposedInterface.Hooker[] hooks = new XposedInterface.Hooker[0];

    /** @return true when this is the first hooker added. */
    synchronized boolean add(XposedInterface.Hooker hooker) {
        XposedInterface.Hooker[] next = Arrays.copyOf(hooks, hooks.length + 1);
        next[next.length - 1] = hooker;
        hooks = next;
        // Only the add that takes the list from empty to one hooker returns true.
        return next.length == 1;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // Reads the array once, so this invocation keeps the same hookers even if add runs during
        // it.
        return new Call(chain, hooks).proceed();
    }

    /** One invocation walking the hooker list; a replaced receiver or args are restored after each proceed. */
    private static final class Call implements XposedInterface.Chain {
        final XposedInterface.Chain original;
        final XposedInterface.Hooker[] hooks;
        /**
         * Index of the hooker that the next proceed runs; when it equals hooks.length, proceed
         * calls the framework chain.
         */
        int next;
        /**
         * Kept apart from receiver so that replacing the receiver with null still counts as a
         * replacement.
         */
        boolean receiverChanged;
        Object receiver;
        /**
         * Null means the arguments were not replaced, and the framework chain's own arguments are
         * used.
         */
        Object[] args;

        Call(XposedInterface.Chain original, XposedInterface.Hooker[] hooks) {
            this.original = original;
            this.hooks = hooks;
        }

        @Override public Executable getExecutable() { return original.getExecutable(); }
        @Override public Object getThisObject() { return receiverChanged ? receiver : original.getThisObject(); }
        @Override public List<Object> getArgs() {
            Object[] args = this.args;
            return args == null ? original.getArgs() : Arrays.asList(args);
        }
        @Override public Object getArg(int index) {
            Object[] args = this.args;
            return args == null ? original.getArg(index) : args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            int index = next;
            XposedInterface.Hooker[] current = hooks;
            // Past the last hooker, any replaced receiver and arguments are passed to the
            // framework chain, with the overload chosen by which of them were set.
            if (index == current.length) {
                boolean receiverChanged = this.receiverChanged;
                Object[] args = this.args;
                if (receiverChanged) {
                    return args == null ? original.proceedWith(receiver) : original.proceedWith(receiver, args);
                }
                return args == null ? original.proceed() : original.proceed(args);
            }
            // next is put back in finally, so a hooker may call proceed more than once and each
            // call runs the rest of the list again. With [A, B], two proceeds from A run B twice.
            next = index + 1;
            try {
                return current[index].intercept(this);
            } finally {
                next = index;
            }
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            Object[] previous = this.args;
            // With [A, B], A calling proceed(x) lets B see x through getArgs, and the framework
            // chain gets x too; after the call returns, A again sees the arguments it had before.
            this.args = args;
            try {
                return proceed();
            } finally {
                this.args = previous;
            }
        }

        @Override
        public Object proceedWith(Object thisObject) throws Throwable {
            Object previousReceiver = receiver;
            boolean previousChanged = receiverChanged;
            receiver = thisObject;
            receiverChanged = true;
            try {
                return proceed();
            } finally {
                receiver = previousReceiver;
                receiverChanged = previousChanged;
            }
        }

        @Override
        public Object proceedWith(Object thisObject, Object[] args) throws Throwable {
            Object[] previous = this.args;
            this.args = args;
            try {
                // Sets the arguments first, then reuses the receiver path, so both are restored in
                // reverse order.
                return proceedWith(thisObject);
            } finally {
                this.args = previous;
            }
        }
    }
}
