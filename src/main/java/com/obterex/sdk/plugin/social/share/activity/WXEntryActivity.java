/*
 * Receives WeChat SDK callbacks and forwards them to the shared WeChatHelper singleton. onCreate
 * and onNewIntent hand the launching intent to the helper, with this activity as the event
 * handler. onReq and onResp log, forward the request or response, then finish the screen. Activity
 * results also go straight to the helper.
 */
package com.obterex.sdk.plugin.social.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.account.social.impl.WeChatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onReq(BaseReq req) {
        FunLog.i("WeChatHelper onReq transaction:" + req.transaction);
        WeChatHelper.getInstance().onReq(req);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        FunLog.i("WeChatHelper onResp err:" + resp.errCode);
        WeChatHelper.getInstance().onResp(resp);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WeChatHelper.getInstance().handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery rather than the intent that
        // first created the screen.
        setIntent(intent);
        WeChatHelper.getInstance().handleIntent(intent, this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WeChatHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
