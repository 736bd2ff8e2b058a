/*
 * Hashing, HMAC, Base64, AES, DES, RSA and RC4 are wrapped over JCA for strings and number arrays.
 * Each public function turns its inputs into bytes, hands them to a private helper (digest, hmac,
 * block, rc4) or directly to a Cipher, and encodes the output bytes. block chooses the padding
 * from the mode and sizes the IV to the block; aesKey and fit cut or zero-pad keys to a length the
 * cipher accepts. Nothing is shared between calls: each call gets its own MessageDigest, Mac or
 * Cipher instance.
 */
package uts.sdk.modules.xCryptoS

import android.util.Base64
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Text goes in as UTF-8; digests come out as lowercase hex, ciphertexts and keys as Base64.

private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * NO_WRAP keeps the Base64 on one line with no trailing newline.
 */
private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

private fun unb64(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

private fun digest(algorithm: String, s: String): String = hex(MessageDigest.getInstance(algorithm).digest(s.toByteArray()))

private fun hmac(algorithm: String, s: String, k: String): String {
    val mac = Mac.getInstance(algorithm)
    mac.init(SecretKeySpec(k.toByteArray(), algorithm))
    return hex(mac.doFinal(s.toByteArray()))
}

/**
 * copyOf truncates a longer array and pads a shorter one with zero bytes, e.g. a 5-byte key fitted
 * to 8 becomes those 5 bytes followed by 3 zeros.
 */
private fun fit(bytes: ByteArray, size: Int): ByteArray = bytes.copyOf(size)

// mode: ECB, CBC, CFB, OFB or CTR; the block modes pad with PKCS#5, the stream modes don't
private fun block(algorithm: String, opmode: Int, data: ByteArray, key: ByteArray, mode: String, iv: ByteArray?, blockSize: Int): ByteArray {
    val m = mode.uppercase()
    // Only ECB and CBC get PKCS#5 padding; in CFB, OFB and CTR the output is as long as the input.
    val padding = if (m == "ECB" || m == "CBC") "PKCS5Padding" else "NoPadding"
    val cipher = Cipher.getInstance("$algorithm/$m/$padding")
    val spec = SecretKeySpec(key, algorithm)
    // ECB takes no IV; every other mode gets one, and a missing IV becomes blockSize zero bytes,
    // while a longer one is cut to blockSize.
    if (m == "ECB") {
        cipher.init(opmode, spec)
    } else {
        cipher.init(opmode, spec, IvParameterSpec(fit(iv ?: ByteArray(0), blockSize)))
    }
    return cipher.doFinal(data)
}

// keySize in bits (128, 192, 256); without it, the smallest that holds the key
private fun aesKey(key: ByteArray, keySize: Number?): ByteArray {
    // With keySize 256 the key is fitted to 32 bytes; without it, a 10-byte key is padded to 16, a
    // 20-byte key to 24, and a 40-byte key is cut to 32.
    val size = keySize?.toInt()?.div(8) ?: listOf(16, 24, 32).firstOrNull { key.size <= it } ?: 32
    return fit(key, size)
}

/**
 * toInt().toByte() keeps the low 8 bits, so 255 and -1 both give the byte 0xff.
 */
private fun bytesOf(array: UTSArray<Number>): ByteArray = ByteArray(array.size) { array[it].toInt().toByte() }

/**
 * Masking with 0xff returns every byte as 0 to 255, so the byte -1 comes back as 255.
 */
private fun numbersOf(bytes: ByteArray): UTSArray<Number> = UTSArray(bytes.map { (it.toInt() and 0xff) as Number })

fun md5(s: String): String = digest("MD5", s)

fun base64Encode(s: String): String = b64(s.toByteArray())

/**
 * The decoded bytes are read as UTF-8; sequences that are not valid UTF-8 become replacement
 * characters.
 */
fun base64Decode(s: String): String = String(unb64(s))

fun sha1(s: String): String = digest("SHA-1", s)

fun sha256(s: String): String = digest("SHA-256", s)

fun sha512(s: String): String = digest("SHA-512", s)

fun hmacSha1(s: String, k: String): String = hmac("HmacSHA1", s, k)

fun hmacSha256(s: String, k: String): String = hmac("HmacSHA256", s, k)

fun hmacSha512(s: String, k: String): String = hmac("HmacSHA512", s, k)

fun aesEncrypt(s: String, k: String, mode: String = "ECB", iv: String? = null, keySize: Number? = null): String =
    b64(block("AES", Cipher.ENCRYPT_MODE, s.toByteArray(), aesKey(k.toByteArray(), keySize), mode, iv?.toByteArray(), 16))

/**
 * Key, mode, IV and keySize are not stored with the ciphertext, so they must match the encrypting
 * call for the result to be correct.
 */
fun aesDecrypt(s: String, k: String, mode: String = "ECB", iv: String? = null, keySize: Number? = null): String =
    String(block("AES", Cipher.DECRYPT_MODE, unb64(s), aesKey(k.toByteArray(), keySize), mode, iv?.toByteArray(), 16))

fun aesEncrypt2(data: UTSArray<Number>, key: UTSArray<Number>, mode: String = "ECB", iv: UTSArray<Number>? = null, keySize: Number? = null): UTSArray<Number> =
    numbersOf(block("AES", Cipher.ENCRYPT_MODE, bytesOf(data), aesKey(bytesOf(key), keySize), mode, iv?.let { bytesOf(it) }, 16))

fun aesDecrypt2(data: UTSArray<Number>, key: UTSArray<Number>, mode: String = "ECB", iv: UTSArray<Number>? = null, keySize: Number? = null): UTSArray<Number> =
    numbersOf(block("AES", Cipher.DECRYPT_MODE, bytesOf(data), aesKey(bytesOf(key), keySize), mode, iv?.let { bytesOf(it) }, 16))

/**
 * The DES key is cut or zero-padded to 8 bytes, and the IV is sized to DES's 8-byte block.
 */
fun desEncrypt(s: String, k: String, mode: String = "ECB", iv: String? = null): String =
    b64(block("DES", Cipher.ENCRYPT_MODE, s.toByteArray(), fit(k.toByteArray(), 8), mode, iv?.toByteArray(), 8))

fun desDecrypt(s: String, k: String, mode: String = "ECB", iv: String? = null): String =
    String(block("DES", Cipher.DECRYPT_MODE, unb64(s), fit(k.toByteArray(), 8), mode, iv?.toByteArray(), 8))

// {publicKey: X.509 in Base64, privateKey: PKCS#8 in Base64}
fun generateRSAKeyPair(bits: Number = 2048): UTSJSONObject {
    val generator = KeyPairGenerator.getInstance("RSA")
    // bits sets the modulus size; the Base64 encodings returned are the forms rsaEncrypt and
    // rsaDecrypt read back.
    generator.initialize(bits.toInt())
    val pair = generator.generateKeyPair()
    return _uO("publicKey" to b64(pair.public.encoded), "privateKey" to b64(pair.private.encoded))
}

fun rsaEncrypt(s: String, publicKey: String): String {
    // PKCS#1 v1.5 padding limits one call to the key length in bytes minus 11, e.g. 245 bytes of
    // UTF-8 with a 2048-bit key.
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(publicKey))))
    return b64(cipher.doFinal(s.toByteArray()))
}

fun rsaDecrypt(s: String, privateKey: String): String {
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(unb64(privateKey))))
    return String(cipher.doFinal(unb64(s)))
}

/**
 * The whole UTF-8 key is used as given; RC4 takes no IV.
 */
private fun rc4(opmode: Int, data: ByteArray, k: String): ByteArray {
    val cipher = Cipher.getInstance("RC4")
    cipher.init(opmode, SecretKeySpec(k.toByteArray(), "RC4"))
    return cipher.doFinal(data)
}

fun rc4Encrypt(s: String, k: String): String = b64(rc4(Cipher.ENCRYPT_MODE, s.toByteArray(), k))

fun rc4Decrypt(s: String, k: String): String = String(rc4(Cipher.DECRYPT_MODE, unb64(s), k))
