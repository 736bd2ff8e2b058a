/*
 * Exercises _uni-secure-network: method 0 creates the manager, and every later call passes that
 * manager first, then one options object holding the space fields, the method's own options and
 * success and fail callbacks. Both callbacks store into answer, which the local call returns, so
 * the asserts rely on the answer being stored before invokeUTSMethod returns. The test follows the
 * order the module needs: encryption fails until a client key is set, and a valid key then enables
 * encrypt and decrypt.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import android.os.Looper
import android.util.Base64
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom

/** _uni-secure-network as the JS side calls it: the manager, then its methods with the manager as receiver. */
@RunWith(RobolectricTestRunner::class)
class SecureNetworkTest {
    private var answer: Any? = null
    /**
     * spaceId and provider go into every call's options.
     */
    private val space = arrayOf("spaceId" to "space-1", "provider" to "aliyun")
    private fun callbacks() = arrayOf("success" to UTSCallback({ answer = it[0] }, 1), "fail" to UTSCallback({ answer = it[0] }, 2))

    @Test
    fun encryptThenDecryptGivesTheTextBackOnceAClientKeyIsSet() {
        // the app key that uniCloud issues for secure network: the test's own, not the app's
        val app = RuntimeEnvironment.getApplication()
        // The app key is put into the package's manifest meta-data before the activity is built,
        // so it is there when the app reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("DCLOUD_SECURENET_APPKEY", "test-app-key")
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val manager = UTSBridge.getJavaScriptClassInstance(UTSBridge.invokeUTSMethod("_uni-secure-network", 0, arrayOf()) as Int)
        fun call(methodId: Int, vararg options: Pair<String, Any?>): Any? {
            UTSBridge.invokeUTSMethod("_uni-secure-network", methodId, arrayOf(manager, _uO(*space, *options, *callbacks())))
            return answer
        }
        val text = "{\"user\":\"ann\",\"n\":3}"
        // Before any client key is set, encrypt (method 4) fails with 10008 and method 1 answers
        // false.
        assertEquals(10008, (call(4, "data" to text) as SecureNetworkFail).errCode)
        assertEquals(false, call(1))

        // This clientKey is rejected with 10007; the next one, 32 random bytes in Base64 without
        // line breaks, is accepted, and method 1 then answers true.
        assertEquals(10007, (call(3, "clientKey" to "c2hvcnQ=", "key" to "k1") as SecureNetworkFail).errCode)
        val clientKey = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        assertEquals(true, call(3, "clientKey" to clientKey, "key" to "k1"))
        assertEquals(true, call(1))

        // The sealed object carries data and key, and both go back into decrypt (method 5), which
        // returns the JSON parsed into an object with its number as an Int.
        val sealed = call(4, "data" to text) as UTSJSONObject
        assertNotEquals(text, sealed["data"])
        val opened = call(5, "data" to sealed["data"], "key" to sealed["key"]) as UTSJSONObject
        assertEquals("ann", opened["user"])
        assertEquals(3, opened["n"])
    }
}
