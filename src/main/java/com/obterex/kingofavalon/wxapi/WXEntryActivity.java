/*
 * Receives WeChat OpenSDK callbacks. Both onCreate and onNewIntent hand the intent to the shared
 * api in ObterexWechatHelper, which calls onReq or onResp on this activity. onResp maps the result
 * either to an auth code passed to the helper or to an ObterexError sent to the helper's
 * loginCallback, then finishes the activity.
 */
package com.obterex.kingofavalon.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXEntryActivity", "WXEntryActivity onCreate");
        // Failures here are only printed; outside onResp, nothing in this class finishes the
        // activity.
        try {
            if (getIntent() != null) {
                ObterexWechatHelper.getInstance().api.handleIntent(this.getIntent(), this);
            } else {
                Log.e("WXEntryActivity", "getIntent was null !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("WXEntryActivity", "WXEntryActivity onNewIntent");
        super.onNewIntent(intent);
        // After this, getIntent returns the new intent. Unlike onCreate, this path has no
        // try/catch around handleIntent.
        super.setIntent(intent);
        ObterexWechatHelper.getInstance().api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are only logged; no reply is sent and the activity stays open.
        Log.i("WXEntryActivity", "WeChat Login onReq BaseReq" + req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            // A user cancel and a denied authorization both report WechatUserCancel.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatUserCancel);
                break;
            case BaseResp.ErrCode.ERR_OK:
                // The cast assumes that every successful response is a SendAuth.Resp, that is, a
                // login reply.
                SendAuth.Resp response = (SendAuth.Resp) resp;
                String code = response.code;
                String state = response.state;
                String url = response.url;
                String lang = response.lang;
                String country = response.country;

                Log.i("WXEntryActivity", "WXEntryActivity onResp state = " + state + " url = " + url + " lang = " + lang + " country = " + country);

                // The code is used only when state equals "fp_wechat_sdk"; any other state,
                // including null, reports WechatNotInWhiteList. A matching state with a null code
                // sends no callback at all.
                if ("fp_wechat_sdk".equals(state)) {
                    if (code != null) {
                        ObterexWechatHelper.getInstance().onReceivedWechatAuthCode(code);

                    }
                } else {
                    ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatNotInWhiteList);
                }
                break;
            default:
                ObterexWechatHelper.getInstance().loginCallback.onError(ObterexError.WechatLoginFailed);
                break;
        }
        // Runs for every result code, so the activity closes after a single response.
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("WXEntryActivity", "WXEntryActivity onActivityResult");

    }


}
