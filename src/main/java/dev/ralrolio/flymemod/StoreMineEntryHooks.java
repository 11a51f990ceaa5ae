/*
 * Filters the Mine page of the store app before its adapter receives its item list, removing
 * entries whose type string is switched off by options 8 to 10. The hook on setData goes through
 * the incoming list. Items that are not MineComponentBlock rows are copied through unchanged.
 * Block rows are kept whole, dropped when nothing in them is left, or rebuilt from their surviving
 * children. Every reflective handle is resolved once at install time, so a missing class or member
 * fails `install` rather than the hook.
 */
package dev.ralrolio.flymemod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

final class StoreMineEntryHooks {
    private StoreMineEntryHooks() {
    }

    static void install(ClassLoader loader, SignalHooks.Installer installer, Supplier<boolean[]> options)
            throws ReflectiveOperationException {
        String minePackage = "com.meizu.mstore.multtype.itemdata.mine.";
        Class<?> entry = loader.loadClass("com.meizu.mstore.data.net.requestitem.ComponentDataItem");
        Class<?> block = loader.loadClass(minePackage + "MineComponentBlock");
        Class<?> grid = loader.loadClass(minePackage + "MineRow1Col4ItemData");
        Class<?> pair = loader.loadClass(minePackage + "MineRow1Col2ItemData");
        Class<?> single = loader.loadClass(minePackage + "MineRow1ItemData");
        Constructor<?> singleConstructor = single.getConstructor(entry);
        Constructor<?> gridConstructor = grid.getConstructor();
        Constructor<?> pairConstructor = pair.getConstructor();
        Method getItems = block.getMethod("getComponentDataItems");
        Method setGrid = grid.getMethod("setComponentDataItemList", List.class);
        Method setPair = pair.getMethod("setComponentDataItemList", List.class);
        Field entryType = entry.getField("type");
        Class<?> base = loader.loadClass("com.meizu.mstore.multtype.itemdata.base.BaseItemData");
        Field[] baseFields = base.getFields();
        Field statField = base.getField("mItemDataStat");
        Field[] metricFields = statField.getType().getFields();

        Class<?> tool = loader.loadClass("com.meizu.mstore.tools.AssembleTool");
        Method assemble = tool.getMethod("assembleFeedBlock", List.class);
        Class<?> adapter = loader.loadClass("com.meizu.mstore.page.mine.a");
        Class<?> itemList = assemble.getReturnType();
        // Fails early if the target method signature has changed.
        adapter.getDeclaredMethod("setData", itemList);
        // The options array is read again on every call, so toggling a flag takes effect the next
        // time setData runs. Indices 8, 9 and 10 are passed to hideType's three flags in that
        // order.
        installer.hook(adapter.getName(), "setData", chain -> {
            boolean[] values = options.get();
            if (!values[8] && !values[9] && !values[10]) {
                return chain.proceed();
            }
            List<?> source = (List<?>) chain.getArg(0);
            if (source == null) {
                return chain.proceed();
            }

            // assembleFeedBlock is called with an empty list to get a fresh list of its return
            // type, which is the parameter type setData was hooked with.
            List<Object> target = (List<Object>) assemble.invoke(null, Collections.emptyList());
            boolean changed = false;
            for (Object item : source) {
                if (!block.isInstance(item)) {
                    target.add(item);
                    continue;
                }

                List<?> children = (List<?>) getItems.invoke(item);
                List<Object> visible = new ArrayList<>();
                for (Object child : children) {
                    String type = (String) entryType.get(child);
                    if (!hideType(type, values[8], values[9], values[10])) {
                        visible.add(child);
                    }
                }
                // No child was hidden, so the original row object is kept as it is and `changed`
                // stays untouched.
                if (visible.size() == children.size()) {
                    target.add(item);
                    continue;
                }

                changed = true;
                // Every child was hidden, so the row is dropped from the list entirely.
                if (visible.isEmpty()) {
                    continue;
                }

                // Rebuild the row with the remaining entries; a pair with one entry left becomes a single row.
                Object replacement;
                if (grid.isInstance(item)) {
                    replacement = gridConstructor.newInstance();
                    setGrid.invoke(replacement, visible);
                } else if (pair.isInstance(item)) {
                    // For example, a pair holding SUBSCRIBE and CLEAR with option 8 on and option
                    // 10 off leaves only CLEAR, so a single row is built from that one entry. With
                    // two or more entries left, the pair keeps its type and gets the list through
                    // the setter.
                    replacement = visible.size() == 1
                            ? singleConstructor.newInstance(visible.get(0))
                            : pairConstructor.newInstance();
                    if (visible.size() > 1) {
                        setPair.invoke(replacement, visible);
                    }
                } else {
                    throw new IllegalStateException("Unexpected multi-entry Mine row: " + item.getClass().getName());
                }
                // Public, non-static, non-final fields of the base item type and of its statistics
                // object are copied from the old row to the new one. This carries state over that
                // the constructors do not set.
                copyFields(baseFields, item, replacement);
                copyFields(metricFields, statField.get(item), statField.get(replacement));
                target.add(replacement);
            }
            // The rebuilt list is passed on only when some row was dropped or rebuilt; otherwise
            // the original arguments go through.
            return changed ? chain.proceed(new Object[] {target}) : chain.proceed();
        }, itemList);
    }

    /**
     * A null or unlisted type is never hidden. Each known type string maps to exactly one of the
     * three flags.
     */
    static boolean hideType(String type, boolean subscribeAndWish, boolean activityGroup, boolean phoneAssistant) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case "SUBSCRIBE":
            case "WISH":
                return subscribeAndWish;
            case "CAMPAIGN":
            case "BUS_ACTIVITIES":
            case "QUICK_APP":
                return activityGroup;
            case "CLEAR":
            case "手机瘦身":
                return phoneAssistant;
            default:
                return false;
        }
    }

    private static void copyFields(Field[] fields, Object source, Object target) throws IllegalAccessException {
        for (Field field : fields) {
            // Static and final fields are skipped, because only per-instance, assignable state is
            // copied.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            field.set(target, field.get(source));
        }
    }
}
