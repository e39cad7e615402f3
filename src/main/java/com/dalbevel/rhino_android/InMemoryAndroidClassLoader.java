/*
 * Loads each dex the base class produces in its own InMemoryDexClassLoader, parented to this
 * loader's parent, and keeps every such child in a list so later lookups by name can still reach
 * classes defined earlier. findClass walks that list in insertion order, and reset empties it. All
 * three methods synchronize on this loader, so defining, finding and resetting never interleave.
 */
package com.dalbevel.rhino_android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.InMemoryDexClassLoader;

/** Loads the generated dex from memory, without writing it to a file. */
public class InMemoryAndroidClassLoader extends BaseAndroidClassLoader {

    private final List<ClassLoader> dexLoaders = new ArrayList<>();

    public InMemoryAndroidClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected synchronized Class<?> loadClass(byte[] dex, String name) throws ClassNotFoundException {
        // The child is parented to getParent(), not to this loader, so a lookup inside one dex
        // never falls back into the other dex files.
        ClassLoader loader = new InMemoryDexClassLoader(ByteBuffer.wrap(dex), getParent());
        dexLoaders.add(loader);
        return loader.loadClass(name);
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        for (ClassLoader loader : dexLoaders) {
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException ignored) {
                // Not in this dex: try the next one.
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    public synchronized void reset() {
        dexLoaders.clear();
    }
}
