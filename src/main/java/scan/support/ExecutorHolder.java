/*
 * Holds a single-thread executor, so submitted tasks run one at a time in submission order.
 */
package scan.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    public static ExecutorHolder instance;

    public final ExecutorService executor= Executors.newSingleThreadExecutor();
}
