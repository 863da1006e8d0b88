/*
 * Stand-in for Realm's database (io.realm), whose native core loads only on Android: one in-memory
 * store, shared by every getDefaultInstance(), that keeps the objects themselves, live, with just
 * the calls that the app and its tests make.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Realm INSTANCE = new Realm();

    private final List<RealmObject> objects = new ArrayList<>();
    private final ReentrantLock transaction = new ReentrantLock();

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, objects);
    }

    /**
     * Unlike Realm, which needs an open transaction and returns a managed copy, this stores and
     * returns the argument itself.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        objects.add(object);
        return object;
    }

    public void beginTransaction() {
        transaction.lock();
    }

    public void commitTransaction() {
        transaction.unlock();
    }

    // The in-memory store holds no native handle, so closing an instance leaves nothing to release.
    public void close() {
    }
}
