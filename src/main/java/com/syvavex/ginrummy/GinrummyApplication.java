package com.syvavex.ginrummy;

import com.syvavex.base.BaseApplication;

public class GinrummyApplication extends BaseApplication {

    @Override
    public void onCreate() {
        new Ginrummy();
        super.onCreate();
    }
}
