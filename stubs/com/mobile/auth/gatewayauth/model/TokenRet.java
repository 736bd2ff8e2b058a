// Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth, not served): a sign-in service that never signs in.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's answer: a result code, its message and, on success, the token. */
public class TokenRet {
    private String code = "";
    private String msg = "";
    private String token = "";

    public String getCode() { return code; }
    public String getMsg() { return msg; }
    public String getToken() { return token; }

    public static TokenRet fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        TokenRet ret = new TokenRet();
        ret.code = o.optString("code", "");
        ret.msg = o.optString("msg", "");
        ret.token = o.optString("token", "");
        return ret;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TokenRet of(String code, String msg) {
        TokenRet ret = new TokenRet();
        ret.code = code;
        ret.msg = msg;
        return ret;
    }
}
