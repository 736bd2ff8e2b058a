/*
 * Blurs bitmaps in place with RenderScript's intrinsic blur and sets the script up on a shared
 * background thread. The constructor queues initRenderScript, which stores the RenderScript and
 * blur script under lock and then posts notifyInitFinished to the UI thread to call onReady.
 * blurBitmap copies those objects under lock, runs the blur outside the lock, and reuses one
 * output Allocation while the bitmap size stays the same. Any failure during init or blurring
 * marks the instance destroyed through release or releaseOnInitFailure, and from then on
 * blurBitmap returns false.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import io.dcloud.uniappxv.utils.ThreadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 在后台线程初始化的 RenderScript 模糊器。
 *
 * 内部会复用 RenderScript/blurScript/输出 Allocation。初始化完成前调用 [blurBitmap] 直接返回 false。
 * 初始化成功后在 UI 线程 notify 一次。
 */
public final class BackdropBlur {

    /**
     * One daemon thread shared by all instances, so their initializations queue up and run one
     * after another.
     */
    public static final ExecutorService initExecutor =
            Executors.newSingleThreadExecutor(BackdropBlur::createInitThread);

    /**
     * Guards renderScript, blurScript and the released and destroyed flags. getOutputAllocation
     * reads and writes outputAllocation and the cached size without taking this lock.
     */
    public final Object lock = new Object();
    public final Context context;
    public final Function0<Unit> onReady;

    public RenderScript renderScript;
    public ScriptIntrinsicBlur blurScript;
    public Allocation outputAllocation;
    /**
     * Width and height of the bitmap that outputAllocation was created for, or zero when there is
     * none.
     */
    public int cachedWidth;
    public int cachedHeight;
    public boolean released;
    public boolean destroyed;

    public BackdropBlur(Context context, Function0<Unit> onReady) {
        this.onReady = onReady;
        // Keeps the application context when one exists and otherwise the given context.
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        // Initialization starts at once. Until it finishes, blurBitmap sees null objects and
        // returns false.
        BackdropBlur.initExecutor.execute(this::initRenderScript);
    }

    /**
     * 原地模糊调用方持有的 bitmap，成功时返回 true。
     */
    public final boolean blurBitmap(Bitmap bitmap, float radius) {
        // The radius must lie in (0, 25], the range the intrinsic blur accepts. For example, 0 or
        // 30 returns false before any RenderScript work.
        if (bitmap.isRecycled() || !(radius > 0f && radius <= 25f)) {
            return false;
        }
        RenderScript rs;
        ScriptIntrinsicBlur blur;
        // The objects are copied under lock and used after it, so a release on another thread
        // cannot null the fields partway through a blur.
        synchronized (lock) {
            if (released || destroyed) {
                return false;
            }
            rs = renderScript;
            blur = blurScript;
            if (rs == null || blur == null) {
                return false;
            }
        }
        Allocation inputAllocation = null;
        boolean failed = true;
        try {
            inputAllocation = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Returns null if no output Allocation can be made. Then failed stays true and the
            // instance is released below.
            Allocation outputAllocation = getOutputAllocation(rs, inputAllocation, bitmap);
            if (outputAllocation != null) {
                blur.setRadius(radius);
                blur.setInput(inputAllocation);
                blur.forEach(outputAllocation);
                // Copies the result back into the caller's bitmap, overwriting its pixels.
                outputAllocation.copyTo(bitmap);
                failed = false;
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // 失败时在下方释放 RenderScript 资源
        } finally {
            // The input Allocation is created on each call and destroyed on every path, including
            // success.
            RenderScriptUtils.destroyAllocation(inputAllocation);
        }
        // After any caught exception or a missing output Allocation, everything is torn down, so
        // all later calls return false.
        if (failed) {
            release();
        }
        return false;
    }

    public final void initRenderScript() {
        // Skips the work if the instance was torn down before this queued task ran.
        synchronized (lock) {
            if (released || destroyed) {
                return;
            }
        }
        RenderScript rs = null;
        ScriptIntrinsicBlur blur;
        try {
            rs = RenderScript.create(context);
            blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        } catch (RuntimeException ignored) {
            // A failed create marks the instance destroyed, so onReady is never called.
            releaseOnInitFailure(rs);
            return;
        } catch (LinkageError ignored) {
            releaseOnInitFailure(rs);
            return;
        }
        if (rs == null) {
            return;
        }
        // A null blur script frees the RenderScript and leaves both flags unchanged.
        if (blur == null) {
            RenderScriptUtils.destroyScript(rs);
            return;
        }
        boolean initialized = false;
        // Stores the objects only if no release happened in the meantime. Otherwise they are
        // destroyed below, because release has already run and cannot see them.
        synchronized (lock) {
            if (!released && !destroyed) {
                renderScript = rs;
                blurScript = blur;
                initialized = true;
            }
        }
        if (!initialized) {
            RenderScriptUtils.destroyBlur(blur);
            RenderScriptUtils.destroyScript(rs);
            return;
        }
        RenderScript readyRs = rs;
        // onReady runs on the UI thread, not on the init thread.
        ThreadManager.INSTANCE.runOnUI(() -> notifyInitFinished(this, readyRs));
    }

    public static final void notifyInitFinished(BackdropBlur blur, RenderScript readyRs) {
        synchronized (blur.lock) {
            // Checks again on the UI thread. If release ran after the post, renderScript is null
            // and differs from readyRs, so onReady is skipped.
            if (blur.released || blur.renderScript != readyRs) {
                return;
            }
        }
        // Called outside the lock so the callback does not run while holding it.
        blur.onReady.invoke();
    }

    /**
     * Only the first call, made while neither flag is set, does any work. References are taken and
     * cleared under lock and destroyed outside it.
     */
    public final void release() {
        Allocation localOutput;
        ScriptIntrinsicBlur localBlur;
        RenderScript localRs;
        synchronized (lock) {
            if (released || destroyed) {
                return;
            }
            destroyed = true;
            localOutput = outputAllocation;
            localBlur = blurScript;
            localRs = renderScript;
            outputAllocation = null;
            blurScript = null;
            renderScript = null;
            cachedWidth = 0;
            cachedHeight = 0;
        }
        RenderScriptUtils.destroyAllocation(localOutput);
        RenderScriptUtils.destroyBlur(localBlur);
        RenderScriptUtils.destroyScript(localRs);
    }

    public final Allocation getOutputAllocation(RenderScript rs, Allocation inputAllocation, Bitmap bitmap) {
        // Reuses the cached output while width and height match. For example, two 200x100 bitmaps
        // share one Allocation, while a 300x100 bitmap destroys it and gets a new one built from
        // the input's type.
        if (outputAllocation != null
                && cachedWidth == bitmap.getWidth()
                && cachedHeight == bitmap.getHeight()) {
            return outputAllocation;
        }
        RenderScriptUtils.destroyAllocation(outputAllocation);
        outputAllocation = null;
        try {
            outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
            cachedWidth = bitmap.getWidth();
            cachedHeight = bitmap.getHeight();
            return outputAllocation;
        } catch (RuntimeException ignored) {
            // Clears the size on failure so that no stale match can occur. The caller then
            // releases the instance.
            cachedWidth = 0;
            cachedHeight = 0;
            return null;
        }
    }

    public final void releaseOnInitFailure(RenderScript rs) {
        RenderScriptUtils.destroyBlur(null);
        RenderScriptUtils.destroyScript(rs);
        synchronized (lock) {
            // Marks the instance destroyed without clearing fields, because nothing has been
            // stored in them yet.
            destroyed = true;
        }
    }

    public static final Thread createInitThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "BackdropRenderScriptInit");
        // Daemon, so this thread does not keep the VM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
