/*
 * Installs crash handling for the process: Breakpad for native crashes and a default
 * uncaught-exception handler for Java. On an uncaught exception, the handler logs it to the
 * console, writes its stack trace to a timestamped file under the cache directory, waits three
 * seconds and kills the process. The initialized flag makes init take effect only once.
 */
package io.dcloud.uniappxv;

import android.app.Application;
import android.content.Context;

import com.sample.breakpad.BreakpadInit;

import io.dcloud.uniappxv.utils.UniLog;
import io.dcloud.uts.console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.text.Charsets;

/**
 * 异常捕获，所有未捕获异常都收集此处。
 */
public abstract class CrashHandler {
    /**
     * Set after the handler is installed, so later init calls return at once.
     */
    public static boolean initialized = false;

    public static void init(Application application) {
        if (initialized) {
            return;
        }
        try {
            File nativePath = new File(application.getCacheDir(), "");
            if (!nativePath.exists()) {
                nativePath.mkdirs();
            }
            // Any Breakpad failure is swallowed, so the Java handler is still installed.
            BreakpadInit.initBreakpad(nativePath.getAbsolutePath());
        } catch (Throwable ignored) {
        }
        // Replaces any earlier default handler without calling it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> CrashHandler.handleUncaughtException(application, t, e));
        initialized = true;
    }

    public static final void handleUncaughtException(Context context, Thread t, Throwable e) {
        try {
            // The trace is written before the sleep, so the file exists even if the process dies
            // during the wait.
            console.INSTANCE.errorV1(e);
            writeCrashReport(context, e);
            // 等待 3 秒后再结束进程
            Thread.sleep(3000);
        } catch (Exception ex) {
            // Failures while reporting are logged, and the process is killed in any case.
            UniLog.INSTANCE.e("CrashHelper", "Error during crash handling", ex);
        }
        // 强制退出
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 处理异常报告的入口方法
     *
     * @param context 应用上下文
     * @param e       捕获到的异常
     */
    public static void writeCrashReport(Context context, Throwable e) throws UnsupportedEncodingException {
        StringBuffer crashInfo = null;

        crashInfo = new StringBuffer("&etype=1");

        // 异常堆栈信息
        String exceptionStr = UniLog.INSTANCE.getStackTraceString(e);
        // The trace is URL-encoded into the report string, while the file receives the plain
        // trace.
        String log = "&log=" + URLEncoder.encode(exceptionStr, "utf-8"); // 异常堆栈
        crashInfo.append(log);

        // 格式化数据
        String string = crashInfo.toString();

        // 保存崩溃日志
        saveCrashFile(context, exceptionStr);
    }

    // 将异常信息写入crash文件
    public static void saveCrashFile(Context context, String exceptionStr) {
        try {
            // 检查我们的崩溃目录是否存在
            File crashDir = new File(context.getCacheDir(), "uni-crash/java");
            if (!crashDir.exists()) {
                crashDir.mkdirs();
            }

            // 创建 crash 信息文件名
            long currentTimeMillis = System.currentTimeMillis();
            Date crashDate = new Date();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINESE);
            String dateFormat = format.format(crashDate);
            // Names take the form crash_<millis>_<yyyy-MM-dd-HH-mm-ss>.log, so two crashes in the
            // same second still get different names through the milliseconds.
            File file = new File(crashDir.getAbsolutePath(), "crash_" + currentTimeMillis + "_" + dateFormat + ".log");

            // 保存文件
            try (FileOutputStream fos = new FileOutputStream(file)) {
                String f = exceptionStr;
                // A null trace produces an empty file.
                if (f == null) {
                    f = "";
                }
                fos.write(f.getBytes(Charsets.UTF_8));
                fos.flush();
            }
        } catch (Exception e) {
            UniLog.INSTANCE.e("CrashHelper", "Error during saveCrashException", e);
        }
    }

}
