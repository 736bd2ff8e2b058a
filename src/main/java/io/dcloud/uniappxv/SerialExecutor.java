/*
 * Tasks enter through the public queue; schedule asks the handler to run drain once per round, and
 * drain empties the queue and re-arms itself if work remains.
 */
package io.dcloud.uniappxv;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * 将 Task 串行投递到指定线程的轻量执行器。
 * draining CAS 防重入。
 */
public final class SerialExecutor {
  public final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<>();
  public final AtomicBoolean scheduled = new AtomicBoolean(false);
  public final AtomicBoolean draining = new AtomicBoolean(false);
  public final Function1<? super Task, Unit> handler;

  public SerialExecutor(@NotNull Function1<? super Task, Unit> handler) {
    this.handler = handler;
  }

  public void schedule() {
    if (!scheduled.compareAndSet(false, true)) return;
    handler.invoke((Task) this::drain);
  }

  public void drain() {
    // CAS 防重入：只有第一个线程执行消费循环，其余立即返回
    if (!draining.compareAndSet(false, true)) return;
    // If a task throws, the finally block still resets both flags and reschedules the remaining
    // tasks, and the exception propagates to the handler's thread.
    try {
      Task task;
      while ((task = queue.poll()) != null) {
        task.run();
      }
    } finally {
      // Cleared before scheduled, so a drain started by the next successful schedule() always
      // finds draining free.
      draining.set(false);
      // 重置 scheduled 到 false，允许后续新任务 schedule
      scheduled.set(false);
      // 如果重置后队列仍有任务，重新 schedule
      if (!queue.isEmpty()) {
        schedule();
      }
    }
  }
}
