// Stand-in for the calling SDK's ProjectedObjectCache: maps native handles to their Java wrappers.
package com.azure.android.communication.calling;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

final class ProjectedObjectCache {
    // Weak, so a wrapper the app drops can be finalized and release its handle.
    private static final Map<Long, WeakReference<Object>> sObjects = new HashMap<>();

    private ProjectedObjectCache() {
    }

    /** Registers a wrapper under its handle. */
    static synchronized void add(Object object, long handle) {
        sObjects.put(handle, new WeakReference<>(object));
    }

    /**
     * Returns the wrapper registered for a handle, or builds one through the class's
     * package-private (long, boolean) constructor and registers it.
     */
    static synchronized <T> T getOrCreate(long handle, ModelClass modelClass, Class<T> cls, boolean addRef) {
        WeakReference<Object> ref = sObjects.get(handle);
        Object object = ref != null ? ref.get() : null;
        if (object == null) {
            try {
                Constructor<T> constructor = cls.getDeclaredConstructor(long.class, boolean.class);
                constructor.setAccessible(true);
                object = constructor.newInstance(handle, addRef);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot wrap " + modelClass + " handle " + handle, e);
            }
            add(object, handle);
        }
        return cls.cast(object);
    }
}
