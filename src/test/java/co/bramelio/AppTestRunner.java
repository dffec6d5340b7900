/*
 * Robolectric runner whose class-loader setup leaves the org.apache.http and stubserver packages
 * to the normal loader instead of its instrumenting one. The app's httpclient calls therefore use
 * the real library classes, and every test sees the same stub-server classes and static state.
 */
package co.bramelio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps httpclient's org.apache.http (not android-all's legacy copy) and the one stand-in server
 * outside every sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
