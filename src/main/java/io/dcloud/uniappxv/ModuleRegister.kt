/*
 * Registers modules by reflection in two ways. One finds and calls a static registerAll on a
 * generated class. The other reads JSON arrays from public static fields of the app's BuildConfig
 * and uses them to register components, register methods and start hook objects. Each entry is
 * tried on its own, so a failure is logged and the loop moves to the next entry.
 * invokeRegisterMethod finds the no-argument method on a class, its INSTANCE object or its
 * companion.
 */
package io.dcloud.uniappxv

import android.content.Context
import io.dcloud.uniappxv.utils.UniLog
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.json.JSONArray

internal object ModuleRegister {
  private const val TAG: String = "ModuleRegister"
  private const val GENERATED_AUTO_REGISTER_CLASS: String = "io.dcloud.uts.generated.StaticUTSAutoRegister"

  /**
   * Returns null and logs the error when the class or the method cannot be found, so the caller
   * can skip invoking it.
   */
  fun resolveGeneratedRegisterMethod(): Method? {
    return try {
      Class.forName(GENERATED_AUTO_REGISTER_CLASS)
        .getMethod("registerAll")
    } catch (exception: Exception) {
      UniLog.e(TAG, "resolveGeneratedRegisterMethod error: ${exception.message}", exception)
      null
    }
  }

  fun invokeGeneratedRegisterMethod(method: Method) {
    try {
      // The null receiver means registerAll must be static. An exception thrown inside it arrives
      // wrapped, so its cause is logged instead.
      method.invoke(null)
    } catch (exception: Exception) {
      val reportedError = exception.cause ?: exception
      UniLog.e(TAG, "invokeGeneratedRegisterMethod error: ${reportedError.message}", reportedError)
    }
  }

  /**
   * BuildConfig is looked up under the app's package name. Its absence returns quietly, and any
   * other lookup failure is logged. Components are registered first, then methods, then hooks.
   */
  fun registerLegacyModules(context: Context) {
    val buildConfigClass = try {
      Class.forName(context.packageName + ".BuildConfig")
    } catch (exception: ClassNotFoundException) {
      return
    } catch (exception: Exception) {
      UniLog.e(TAG, "registerLegacyModules error: ${exception.message}", exception)
      return
    }

    registerLegacyComponents(buildConfigClass)
    registerLegacyMethods(buildConfigClass)
    runLegacyHooks(buildConfigClass, context)
  }

  // Each UTSAndroidHookProxy that UTSHooksClassArray names is created and told the app started.
  fun runLegacyHooks(buildConfigClass: Class<*>, context: Context) {
    // A missing or unreadable array skips every hook. A class that is missing, is not a
    // UTSAndroidHookProxy, or gets an application context that is not an Application is logged,
    // and the loop goes on.
    val hooks = readLegacyArray(buildConfigClass, "UTSHooksClassArray") ?: return
    for (index in 0 until hooks.length()) {
      try {
        val hook = Class.forName(hooks.getString(index)).getDeclaredConstructor().newInstance() as io.dcloud.uts.UTSAndroidHookProxy
        hook.onCreate(context.applicationContext as android.app.Application)
      } catch (exception: Exception) {
        UniLog.e(TAG, "runLegacyHooks error: ${exception.message}", exception)
      }
    }
  }

  fun registerLegacyComponents(buildConfigClass: Class<*>) {
    val components = readLegacyArray(buildConfigClass, "UTSComponents") ?: return
    val count = components.length()
    for (index in 0 until count) {
      try {
        // Each entry must be an object with delegateClass, and method defaults to
        // registerComponent.
        val component = components.getJSONObject(index)
        val delegateName = component.getString("delegateClass")
        val delegateClass = Class.forName(delegateName)
        val methodName = component.optString("method", "registerComponent")
        invokeRegisterMethod(delegateClass, methodName)
      } catch (exception: Exception) {
        UniLog.e(TAG, "registerLegacyComponents error: ${exception.message}", exception)
      }
    }
  }

  fun registerLegacyMethods(buildConfigClass: Class<*>) {
    val methodRegisters = readLegacyArray(buildConfigClass, "UTSMethodRegisters") ?: return
    val count = methodRegisters.length()
    for (index in 0 until count) {
      try {
        val delegateName = methodRegisters.getString(index)
        val delegateClass = Class.forName(delegateName)
        // Entries are plain class names, and each class must expose a no-argument
        // registerUTSMethod.
        invokeRegisterMethod(delegateClass, "registerUTSMethod")
      } catch (exception: Exception) {
        UniLog.e(TAG, "registerLegacyMethods error: ${exception.message}", exception)
      }
    }
  }

  fun readLegacyArray(buildConfigClass: Class<*>, fieldName: String): JSONArray? {
    return try {
      // getField and get(null) need a public static field, and the field's toString is parsed as
      // the array. A missing field returns null without a log, while bad JSON is logged and also
      // returns null.
      val fieldValue = buildConfigClass.getField(fieldName).get(null)
      JSONArray(fieldValue?.toString())
    } catch (exception: NoSuchFieldException) {
      null
    } catch (exception: Exception) {
      UniLog.e(TAG, "readLegacyArray $fieldName error: ${exception.message}", exception)
      null
    }
  }

  // Calls the no-argument method on the class (or its object INSTANCE), then on its companion.
  fun invokeRegisterMethod(targetClass: Class<*>, methodName: String) {
    val instance = targetClass.fieldValue("INSTANCE")
    val companion = targetClass.fieldValue("Companion")
    // The class itself comes first, paired with its INSTANCE or null, and then the companion's
    // class. A match on the class therefore wins over the companion.
    val instanceCandidates = listOfNotNull(
      targetClass to instance,
      companion?.let { it.javaClass to it }
    )
    for ((ownerClass, candidate) in instanceCandidates) {
      // Public methods, inherited ones included, are searched first, then the class's own declared
      // methods. isAccessible lets a non-public match be invoked.
      val method = ownerClass.methods.firstOrNull {
        it.name == methodName && it.parameterCount == 0
      } ?: ownerClass.declaredMethods.firstOrNull {
        it.name == methodName && it.parameterCount == 0
      } ?: continue
      method.isAccessible = true
      // A static method gets no receiver. Otherwise the receiver is INSTANCE or the companion, and
      // failing both, a fresh object built with the no-argument constructor.
      val receiver = when {
        Modifier.isStatic(method.modifiers) -> null
        candidate != null -> candidate
        else -> targetClass.getDeclaredConstructor().newInstance()
      }
      method.invoke(receiver)
      return
    }
    // Reached when neither candidate has the method. The legacy callers catch this and log it.
    throw NoSuchMethodException("${targetClass.name}.$methodName []")
  }

  private fun Class<*>.fieldValue(fieldName: String): Any? {
    // Any failure, such as a missing or non-public field, becomes null.
    return runCatching { getField(fieldName).get(null) }.getOrNull()
  }
}
