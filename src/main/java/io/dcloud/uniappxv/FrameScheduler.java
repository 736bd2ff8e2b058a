/*
 * Runs per-page frame work from one Choreographer callback that stays posted while any page is
 * registered. Each frame feeds the frame time to UniAnimationFrameProvider, runs every registered
 * page's frame handler, then reposts itself if pages remain. The public wrappers move onto the UI
 * thread through ThreadManager before calling the frame-prefixed methods, which change the set and
 * flags directly. Every posting path checks and sets frameScheduled, so at most one post is
 * pending.
 */
package io.dcloud.uniappxv;

import android.view.Choreographer;

import io.dcloud.uniapp.runtime.UniAnimationFrameProvider;
import io.dcloud.uniappxv.utils.ThreadManager;
import io.dcloud.uniappxv.utils.UniLog;

import java.util.LinkedHashSet;

import kotlin.collections.CollectionsKt;

public abstract class FrameScheduler {
  /**
   * Insertion-ordered, so pages run in registration order each frame, and adding the same page
   * again changes nothing.
   */
  public static final LinkedHashSet<PageFrameCallback> callbacks =
      new LinkedHashSet<PageFrameCallback>();
  public static boolean frameScheduled = false;
  /**
   * Set true on each new add and recomputed after each removal, so other threads can read whether
   * pages are registered.
   */
  public static volatile boolean hasCallbacks = false;
  public static Choreographer choreographer;

  public static final Choreographer.FrameCallback frameCallback = FrameScheduler::onFrame;

  public static final void onFrame(long frameTimeNanos) {
    // Cleared before dispatch so a page that calls requestFrame during this frame can post the
    // next one; the check after the loop then avoids a second post.
    frameScheduled = false;
    UniAnimationFrameProvider.Companion.getInstance().dispatchFrame$app_runtime(frameTimeNanos);
    // Iterates a copy, so a handler that registers or unregisters pages mid-frame does not disturb
    // this loop.
    Iterable<PageFrameCallback> snapshot = CollectionsKt.toList(callbacks);
    for (PageFrameCallback callback : snapshot) {
      // A callback that is not a PageView fails this cast, and the Throwable branch logs it
      // without stopping the other pages.
      try {
        ((PageView) callback).frameHandler.doFrame();
      } catch (UnsatisfiedLinkError ignored) {
        // native 方法不可用时静默跳过，避免每帧刷日志
      } catch (Throwable t) {
        UniLog.INSTANCE.e("UniFrameScheduler", "页面帧回调执行失败", t);
      }
    }
    if (!callbacks.isEmpty() && !frameScheduled) {
      Choreographer c = choreographer;
      if (c == null) {
        // Choreographer.getInstance returns the calling thread's instance, so the first post
        // decides which thread's Choreographer every later frame uses.
        c = Choreographer.getInstance();
        choreographer = c;
      }
      frameScheduled = true;
      c.postFrameCallback(frameCallback);
    }
  }

  public static void register(final PageFrameCallback callback) {
    // 所有页面帧操作在 UI 线程执行
    ThreadManager.INSTANCE.runOnUI(() -> frameRegister(callback));
  }

  public static final void frameRegister(final PageFrameCallback callback) {
    // A page already present returns here, so registering twice posts nothing extra.
    boolean added = callbacks.add(callback);
    if (!added) {
      return;
    }
    hasCallbacks = true;
    // 尚未安排帧时请求下一帧
    if (!callbacks.isEmpty() && !frameScheduled) {
      Choreographer c = choreographer;
      if (c == null) {
        c = Choreographer.getInstance();
        choreographer = c;
      }
      frameScheduled = true;
      c.postFrameCallback(frameCallback);
    }
  }

  public static void unregister(final PageFrameCallback callback) {
    // 与 register 对称：在 UI 线程操作
    ThreadManager.INSTANCE.runOnUI(() -> frameUnregister(callback));
  }

  public static final void frameUnregister(final PageFrameCallback callback) {
    callbacks.remove(callback);
    hasCallbacks = !callbacks.isEmpty();
    // With the last page gone the pending post is cancelled, so onFrame stops running.
    if (callbacks.isEmpty()) {
      if (frameScheduled) {
        Choreographer c = choreographer;
        if (c != null) {
          c.removeFrameCallback(frameCallback);
          frameScheduled = false;
        }
      }
      // 清空 animation frame provider 中的 renderTriggers
      UniAnimationFrameProvider.Companion.getInstance().clearRenderTriggers$app_runtime();
    }
  }

  /**
   * 在 UI 线程请求下一帧（有回调且尚未安排帧时）。
   */
  public static void requestFrameOnUi() {
    ThreadManager.INSTANCE.runOnUI(FrameScheduler::requestFrame);
  }

  public static final void requestFrame() {
    if (callbacks.isEmpty() || frameScheduled) return;
    Choreographer c = choreographer;
    if (c == null) {
      c = Choreographer.getInstance();
      choreographer = c;
    }
    frameScheduled = true;
    c.postFrameCallback(frameCallback);
  }
}
