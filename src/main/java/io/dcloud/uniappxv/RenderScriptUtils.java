/*
 * Releases RenderScript allocations, blur intrinsics and contexts. Each method accepts null and
 * ignores RuntimeException and LinkageError thrown during release, so a caller can release several
 * objects in a row without any single failure throwing.
 */
package io.dcloud.uniappxv;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.util.concurrent.ExecutorService;

public final class RenderScriptUtils {
    public static final void destroyAllocation(Allocation allocation) {
        ExecutorService executor = BackdropBlur.initExecutor;
        if (allocation != null) {
            // LinkageError is caught as well, so a failure in the native RenderScript layer does
            // not escape cleanup.
            try {
                allocation.destroy();
            } catch (RuntimeException unused) {
            } catch (LinkageError unused2) {
            }
        }
    }

    public static final void destroyBlur(ScriptIntrinsicBlur scriptIntrinsicBlur) {
        ExecutorService executor = BackdropBlur.initExecutor;
        if (scriptIntrinsicBlur != null) {
            try {
                scriptIntrinsicBlur.destroy();
            } catch (RuntimeException unused) {
            } catch (LinkageError unused2) {
            }
        }
    }

    public static final void destroyScript(RenderScript renderScript) {
        ExecutorService executor = BackdropBlur.initExecutor;
        if (renderScript != null) {
            try {
                renderScript.destroy();
            } catch (RuntimeException unused) {
            } catch (LinkageError unused2) {
            }
        }
    }
}
