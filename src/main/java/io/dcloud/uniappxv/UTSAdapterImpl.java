/*
 * Answers runtime questions for the UTS library from the current app, namely dark mode, debug mode
 * and the temp path, and forwards work to the DOM thread.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.runtime.AppConfig;
import io.dcloud.uniappxv.utils.ThreadManager;
import io.dcloud.uts.utslib.IUTSAdapter;

public final class UTSAdapterImpl implements IUTSAdapter {

    @Override
    public boolean appDarkMode() {
        AppRuntime app = HostEngine.INSTANCE.getCurrentApp();
        AppConfig conf = (app != null) ? app.getConfig() : null;
        // With no current app or no config, the app reads as light mode.
        if (conf == null) {
            return false;
        }
        return conf.getDarkmode();
    }

    @Override
    public boolean appDebugMode() {
        return APKConfig.INSTANCE.getDEBUG();
    }

    @Override
    public String appTempPath() {
        AppRuntime app;
        AppPathManager env;
        app = HostEngine.INSTANCE.getCurrentApp();
        env = (app != null) ? app.getEnvironment() : null;
        // Returns null when no app is current or the app has no environment.
        if (env == null) {
            return null;
        }
        return env.getCacheDir();
    }

    @Override
    public void doSthOnDomThread(Runnable runnable) {
        ThreadManager.INSTANCE.runOnDom(() -> UTSAdapterImpl.runSafely(runnable));
    }

    public static final void runSafely(Runnable r) {
        // Runs r directly. Any exception it throws is not caught here and reaches the DOM thread.
        r.run();
    }

}
