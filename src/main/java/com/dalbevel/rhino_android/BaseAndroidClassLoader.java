package com.dalbevel.rhino_android;

import java.io.IOException;

import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.DexFile;

import org.mozilla.javascript.GeneratedClassLoader;

/**
 * Turns the JVM class files Rhino generates into dex, which is what Android's runtime loads, and
 * hands the dex to a subclass to load.
 */
public abstract class BaseAndroidClassLoader extends ClassLoader implements GeneratedClassLoader {

    public BaseAndroidClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public Class<?> defineClass(String name, byte[] data) {
        try {
            DexOptions dexOptions = new DexOptions();
            DexFile dexFile = new DexFile(dexOptions);
            DirectClassFile classFile = new DirectClassFile(data, name.replace('.', '/') + ".class", true);
            classFile.setAttributeFactory(StdAttributeFactory.THE_ONE);
            classFile.getMagic();
            dexFile.add(CfTranslator.translate(new DxContext(), classFile, null, new CfOptions(), dexOptions, dexFile));
            return loadClass(dexFile.toDex(null, false), name);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Failed to define class " + name, e);
        }
    }

    /** Loads the class [name] from the dex file [dex]. */
    protected abstract Class<?> loadClass(byte[] dex, String name) throws ClassNotFoundException;

    @Override
    public void linkClass(Class<?> cl) {
        // Dex classes are linked when they are loaded.
    }

    /** Forgets every class defined so far. */
    public abstract void reset();
}
