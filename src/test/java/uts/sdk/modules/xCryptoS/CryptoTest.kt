/*
 * Calls x-crypto-s methods by id through UTSBridge after registering them before each test. It
 * covers digests, an AES round trip, an RSA round trip with a generated key pair, and the errors
 * that a wrong key and an unknown id give.
 */
package uts.sdk.modules.xCryptoS

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.BadPaddingException

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Before
    fun register() = UniUTSMethodRegister.registerUTSMethod()

    private fun call(methodId: Int, vararg args: Any?) = UTSBridge.invokeUTSMethod("x-crypto-s", methodId, arrayOf(*args))

    @Test
    fun digests() {
        // Methods 0 and 3 return lowercase hex: 32 digits (128 bits) for the first and 64 digits
        // (256 bits) for the second.
        assertEquals("5d41402abc4b2a76b9719d911017c592", call(0, "hello"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call(3, "abc"))
    }

    @Test
    fun aesRoundTripInCbc() {
        // Key and IV are 16 characters each, 16 bytes as ASCII; method 9 encrypts and method 11
        // decrypts when given the same key, mode and IV.
        val cipher = call(9, "secret text", "0123456789abcdef", "CBC", "fedcba9876543210") as String
        assertNotEquals("secret text", cipher)
        assertEquals("secret text", call(11, cipher, "0123456789abcdef", "CBC", "fedcba9876543210"))
    }

    @Test
    fun rsaRoundTrip() {
        val pair = call(15, 1024) as UTSJSONObject
        val cipher = call(16, "hi rsa", pair["publicKey"]) as String
        assertEquals("hi rsa", call(17, cipher, pair["privateKey"]))
    }

    @Test(expected = BadPaddingException::class)
    fun aesDecryptWithAWrongKeyFails() {
        // No mode or IV is passed, so both calls use the methods' defaults, and the
        // BadPaddingException from the decrypt reaches the test unwrapped.
        val cipher = call(9, "secret text", "0123456789abcdef") as String
        call(11, cipher, "fedcba9876543210")
    }

    @Test
    fun anUnknownMethodIdIsTheRegistersError() {
        assertEquals("methodId 42 not found in module x-crypto-s", assertThrows(UTSError::class.java) { call(42) }.message)
    }
}
