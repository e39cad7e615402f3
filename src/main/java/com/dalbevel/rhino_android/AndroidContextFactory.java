package com.dalbevel.rhino_android;

import java.io.File;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * A {@link ContextFactory} intended for use on Android.
 * Uses an in-memory android-compatible class loader, reset whenever a {@link Context} is released.
 */
public class AndroidContextFactory extends ContextFactory {

    private final File cacheDirectory;

    public AndroidContextFactory(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
        // Runs during construction, so a createClassLoader override cannot rely on subclass
        // fields.
        initApplicationClassLoader(createClassLoader(AndroidContextFactory.class.getClassLoader()));
    }
    
    @Override
    protected BaseAndroidClassLoader createClassLoader(ClassLoader parent) {
        return new InMemoryAndroidClassLoader(parent);
    }
    
    @Override
    protected void onContextReleased(Context cx) {
        super.onContextReleased(cx);
        ((BaseAndroidClassLoader)cx.getApplicationClassLoader()).reset();
    }
}
