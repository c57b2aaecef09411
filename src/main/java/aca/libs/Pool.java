package aca.libs;

import android.support.v4.util.Pools;

/**
 * Reuses objects made by a factory: newObject() hands back a freed object when one is kept, else
 * a new one; free() keeps up to maxSize objects. For the UI thread only.
 */
public class Pool<T> {

    public interface PoolObjectFactory<T> {
        T createObject();
    }

    private final PoolObjectFactory<T> _factory;
    private final Pools.SimplePool<T> _free;

    public Pool(PoolObjectFactory<T> factory, int maxSize) {
        _factory = factory;
        _free = new Pools.SimplePool<T>(maxSize);
    }

    public T newObject() {
        T obj = _free.acquire();
        return obj != null ? obj : _factory.createObject();
    }

    public void free(T obj) {
        _free.release(obj);
    }
}
