/*
 * Plays WeChat's side of a login. Each call packs a SendAuth.Resp with an error code, a fixed auth
 * code and a state, sends it with MMessageActV2 to the app's package, and creates WXEntryActivity
 * from the intent that send started. The login callback installed on the ObterexWechatHelper
 * singleton records each answer, so a test checks the auth codes or ObterexError values in order
 * and that the entry activity finished each time.
 */
package com.obterex.kingofavalon.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * The callback appends here in arrival order; JUnit builds a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // The helper is a singleton, so setUp initializes it again and replaces loginCallback
        // before each test; otherwise an earlier test's callback would collect this test's answers
        // into its own list.
        ObterexWechatHelper helper = ObterexWechatHelper.getInstance();
        helper.initialize(RuntimeEnvironment.getApplication(), "wx0123456789abcdef");
        helper.loginCallback = new ObterexWechatHelper.LoginCallback() {
            @Override
            public void onSuccess(String authCode) {
                answers.add(authCode);
            }

            @Override
            public void onError(ObterexError error) {
                answers.add(error);
            }
        };
    }

    /** Answers the login as WeChat does and returns whether the entry activity finished. */
    private boolean weChatAnswers(int errCode, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "auth-code-1";
        resp.state = state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.obterex.kingofavalonptr";
        // The appid in content matches the one that setUp passes to initialize.
        args.content = "weixin://sendresp?appid=wx0123456789abcdef";
        args.bundle = bundle;
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, the test fails if no activity in the app resolves the intent
        // that send builds.
        shadowOf(app).checkActivities(true);
        assertTrue(MMessageActV2.send(app, args));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Only create() is run, so the response is handled and finish() is called within onCreate;
        // isFinishing then reports it.
        return Robolectric.buildActivity(WXEntryActivity.class, started).create().get().isFinishing();
    }

    @Test
    public void okResponseDeliversTheAuthCode() {
        // An OK error code with the state fp_wechat_sdk is the only answer that delivers the auth
        // code.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK, "fp_wechat_sdk"));
        assertEquals(List.of("auth-code-1"), answers);
    }

    @Test
    public void otherAnswersReportTheirErrors() {
        // Every answer finishes the entry activity, and the four answers line up one to one with
        // the errors asserted below. Cancel and denial share WechatUserCancel, an OK answer with a
        // foreign state gives WechatNotInWhiteList, and a send failure gives WechatLoginFailed.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, "fp_wechat_sdk"));
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, "fp_wechat_sdk"));
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK, "other_state"));
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_SENT_FAILED, "fp_wechat_sdk"));
        assertEquals(List.of(ObterexError.WechatUserCancel, ObterexError.WechatUserCancel,
                ObterexError.WechatNotInWhiteList, ObterexError.WechatLoginFailed), answers);
    }
}
