package io.dcloud.uniappxv;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class ReflectionUtils {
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

    public static final Object invokeNoArgMethod(Method method, Object obj) {
        Object result;
        Object invokeResult;
        try {
            invokeResult = method.invoke(obj, new Object[0]);
        } catch (Throwable th) {
            invokeResult = ResultKt.createFailure(th);
        }
        if (!(invokeResult instanceof Result.Failure)) {
            result = invokeResult;
        } else {
            result = null;
        }
        return result;
    }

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
    public static final Object invokeMethod(Class<?> cls, Object obj, String str, Object... objArr) {
        Object invokeResult;
        try {
            ArrayList<Class<?>> arrayList = new ArrayList<>(objArr.length / 2);
            ArrayList<Object> arrayList2 = new ArrayList<>(objArr.length / 2);
            int i = 0;
            while (i < objArr.length) {
                Object obj2 = objArr[i];
                arrayList.add((Class<?>) obj2);
                arrayList2.add(objArr[i + 1]);
                i += 2;
            }
            Class<?>[] array = arrayList.toArray(new Class[0]);
            Object[] array2 = arrayList2.toArray(new Object[0]);
            invokeResult = cls.getMethod(str, Arrays.copyOf(array, array.length)).invoke(obj, Arrays.copyOf(array2, array2.length));
        } catch (Throwable th) {
            invokeResult = ResultKt.createFailure(th);
        }
        boolean isFailure = invokeResult instanceof Result.Failure;
        Object obj3 = invokeResult;
        if (isFailure) {
            obj3 = null;
        }
        return obj3;
    }
}
