/*
 * Singleton that holds the WeChat API handle and the login callback. initialize creates the handle
 * from the application context and registers the app id with it. When the auth code comes back,
 * onReceivedWechatAuthCode passes it to loginCallback.onSuccess, so loginCallback must be set
 * before a code arrives.
 */
package com.obterex.sdk.social.wechat;

import android.content.Context;

import com.lorlabex.tools.KGLog;
import com.obterex.sdk.ObterexError;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat login. The game calls initialize with WeChat's app id for this app and sets
 * loginCallback; WXEntryActivity hands WeChat's answer back here.
 */
public class ObterexWechatHelper {
    private static final ObterexWechatHelper instance = new ObterexWechatHelper();

    public interface LoginCallback {
        void onSuccess(String authCode);

        void onError(ObterexError error);
    }

    public IWXAPI api;
    public LoginCallback loginCallback;

    public static ObterexWechatHelper getInstance() {
        return instance;
    }

    public void initialize(Context context, String wechatAppId) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), wechatAppId);
        api.registerApp(wechatAppId);
    }

    /**
     * The account server that turns the code into a user is not part of this app, so the code goes
     * to the game.
     */
    public void onReceivedWechatAuthCode(String code) {
        // The code itself is left out of the log line.
        KGLog.i("[sdk-log]", "[ObterexWechatHelper|onReceivedWechatAuthCode]==> code received");
        loginCallback.onSuccess(code);
    }
}
