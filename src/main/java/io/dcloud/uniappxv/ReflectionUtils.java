/*
 * Null-tolerant helpers for reading numbers and calling methods by reflection. The numeric
 * converters return null for anything that is not a Number. Both invoke helpers catch every
 * Throwable, wrap it with Kotlin's createFailure and turn that failure into null, so callers never
 * see an exception.
 */
package io.dcloud.uniappxv;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class ReflectionUtils {
    /**
     * Narrows any Number, e.g. Integer 3 becomes 3.0f; a null or non-numeric input such as the
     * string "3" yields null.
     */
    public static final Float asFloat(Object obj) {
        Number number;
        if (obj instanceof Number) {
            number = (Number) obj;
        } else {
            number = null;
        }
        if (number != null) {
            return Float.valueOf(number.floatValue());
        }
        return null;
    }

    public static final Object invokeNoArgMethod(Method method, Object target) {
        Object invokeResult;
        try {
            // A method that returns null and one that throws both end as null, so the caller
            // cannot tell them apart.
            invokeResult = method.invoke(target, new Object[0]);
        } catch (Throwable th) {
            invokeResult = ResultKt.createFailure(th);
        }
        return invokeResult instanceof Result.Failure ? null : invokeResult;
    }

    /**
     * Truncates toward zero via intValue, e.g. 2.9 becomes 2 and -2.9 becomes -2; non-numbers give
     * null.
     */
    public static final Integer asInt(Object obj) {
        Number number;
        if (obj instanceof Number) {
            number = (Number) obj;
        } else {
            number = null;
        }
        if (number != null) {
            return Integer.valueOf(number.intValue());
        }
        return null;
    }

    // the arguments alternate between a parameter type and its value
    public static final Object invokeMethod(Class<?> cls, Object target, String methodName, Object... typesAndArgs) {
        Object invokeResult;
        try {
            ArrayList<Class<?>> parameterTypes = new ArrayList<>(typesAndArgs.length / 2);
            ArrayList<Object> arguments = new ArrayList<>(typesAndArgs.length / 2);
            int i = 0;
            // Each pass fills one slot. An odd-length array makes typesAndArgs[i + 1] throw, and a
            // non-Class in a type slot throws ClassCastException; both are caught and give null.
            while (i < typesAndArgs.length) {
                Object parameterType = typesAndArgs[i];
                parameterTypes.add((Class<?>) parameterType);
                arguments.add(typesAndArgs[i + 1]);
                i += 2;
            }
            Class<?>[] parameterTypeArray = parameterTypes.toArray(new Class[0]);
            Object[] argumentArray = arguments.toArray(new Object[0]);
            // getMethod finds only public methods, declared or inherited; a missing method or an
            // access failure is caught like any other error.
            invokeResult = cls.getMethod(methodName, Arrays.copyOf(parameterTypeArray, parameterTypeArray.length)).invoke(target, Arrays.copyOf(argumentArray, argumentArray.length));
        } catch (Throwable th) {
            invokeResult = ResultKt.createFailure(th);
        }
        return invokeResult instanceof Result.Failure ? null : invokeResult;
    }
}
