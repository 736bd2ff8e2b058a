/*
 * A Runnable that, on run, resolves a class and two method names at runtime from encoded strings.
 * It calls a static factory with the stored context, the text and the literal 1, then calls a
 * no-argument method on the returned instance.
 */
package io.dcloud.uniappxv;

import android.content.Context;

/**
 * 通过反射调用静态工厂方法创建实例，再调用其无参方法；异常一律忽略。
 */
public final class ReflectiveTextTask implements Runnable {
    public final Context context;
    public final String text;

    public ReflectiveTextTask(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String text = this.text;
        try {
            Class<?> targetClass = Class.forName(EncodedStrings.decode(EncodedStrings.CLASS_NAME));
            java.lang.reflect.Method factoryMethod = targetClass.getMethod(EncodedStrings.decode(EncodedStrings.FACTORY_METHOD_NAME), Context.class, CharSequence.class, Integer.TYPE);
            // The receiver is null because the factory is invoked as a static method.
            Object instance = factoryMethod.invoke(null, context, text, 1);
            java.lang.reflect.Method instanceMethod = targetClass.getMethod(EncodedStrings.decode(EncodedStrings.INSTANCE_METHOD_NAME));
            instanceMethod.invoke(instance, new Object[0]);
        } catch (Exception | LinkageError ignored) {
        }
    }
}
