/*
 * Sets up the Xiaomi game-center payment SDK for an offline app and starts a one-item purchase of
 * a single product code. The constructor stores the activity and calls MiCommplatform.Init. That
 * call has to run before purchaseTutorial asks for the platform instance and opens the offline pay
 * flow on that activity.
 */
package com.oblefen.clonecameraplaystore;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.util.UUID;

public class CCMiIapHelper {
    public Activity _targetAct = null;

    public CCMiIapHelper(Context context, Activity target) {
        _targetAct = target;

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        appInfo.setAppType(MiAppType.offline);
        MiCommplatform.Init(context, appInfo);
    }

    public void purchaseTutorial() {
        MiBuyInfoOffline offile = new MiBuyInfoOffline();
        // A fresh random UUID on each call gives every purchase attempt its own client-side order
        // id.
        offile.setCpOrderId(UUID.randomUUID().toString());
        offile.setProductCode("sku_cc_unlock_tutorial_2");
        offile.setCount(1);

        MiCommplatform.getInstance().miUniPayOffline(_targetAct,
                offile, new OnPayProcessListener() {
                    @Override
                    public void finishPayProcess(int code) {
                        // The payment result is not acted upon
                        switch (code) {
                            default:
                                break;
                        }
                    }
                });
    }
}
