/*
 * Each SecureNetworkManager call becomes one call on the SNS singleton, with the app context, the
 * options' fields and an ICallBack built by callback. callback turns SNS's answer into the
 * caller's success or fail. Encrypted payloads are converted by json and key checks by a Boolean
 * cast. A conversion that yields null fails with 10005. The manager itself is a lazily built
 * singleton reached through getInstance.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uniapp.common.sns.SNS
import io.dcloud.uniapp.interfaces.ICallBack
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import com.google.gson.JsonParser

/**
 * The secure network manager over the maker's secure-network library ([SNS]): SNS answers 1 with the result or 0
 * with an error code, which becomes a [SecureNetworkFailImpl]. Encrypted payloads come back as JSON objects.
 */
class SecureNetworkManagerImpl private constructor() : SecureNetworkManager {
    private val sns = SNS.getInstance()

    private fun <T> callback(success: ((T) -> Unit)?, fail: ((SecureNetworkFail) -> Unit)?, convert: (Any?) -> T?): ICallBack =
        object : ICallBack {
            override fun onCallBack(code: Int, data: Any?): Any? {
                if (code == 1) {
                    val result = convert(data)
                    // A converted null, such as JSON text that is an array rather than an object,
                    // goes to fail with 10005 rather than to success.
                    if (result != null) success?.invoke(result) else fail?.invoke(SecureNetworkFailImpl(10005))
                } else {
                    // Any code other than 1 requires data to be a Number; getErrcode maps it to
                    // the error code passed on.
                    fail?.invoke(SecureNetworkFailImpl(getErrcode(data as Number)))
                }
                return null
            }
        }

    /** A JSON object text as a UTSJSONObject; null when it is none. */
    private fun json(data: Any?): UTSJSONObject? = try {
        // as? gives null for arrays or primitives; a null or non-String data and parse failures
        // are caught and also give null.
        JSON.fromJson(JsonParser.parseString(data as String)) as? UTSJSONObject
    } catch (_: Exception) {
        null
    }

    override fun encryptGetClientKeyPayload(options: EncryptGetClientKeyPayloadOptions) {
        sns.encryptGetClientKeyPayload(UTSAndroid.getAppContext(), options.data, callback(options.success, options.fail, ::json))
    }

    override fun setClientKey(options: SetClientKeyOptions) {
        sns.setClientKey(UTSAndroid.getAppContext(), options.spaceId, options.provider, options.clientKey, options.key,
            callback(options.success, options.fail) { it as Boolean })
    }

    override fun encrypt(options: EncryptOptions) {
        sns.encrypt(UTSAndroid.getAppContext(), options.data, options.spaceId, options.provider, callback(options.success, options.fail, ::json))
    }

    override fun decrypt(options: DecryptOptions) {
        sns.decrypt(UTSAndroid.getAppContext(), options.data, options.key, options.spaceId, options.provider,
            callback(options.success, options.fail, ::json))
    }

    override fun hasClientKey(options: HasClientKeyOptions) {
        sns.hasClientKey(UTSAndroid.getAppContext(), options.spaceId, options.provider, callback(options.success, options.fail) { it as Boolean })
    }

    companion object {
        /**
         * by lazy is synchronized by default, so concurrent first calls to getInstance still build
         * one instance.
         */
        private val shared by lazy { SecureNetworkManagerImpl() }

        fun getInstance(): SecureNetworkManagerImpl = shared
    }
}
