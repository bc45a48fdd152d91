/*
 * Sets up the gin rummy app and supplies the game's table options, create-table and game screen
 * classes to the shared base application.
 */
package com.syvavex.ginrummy;

import android.app.Activity;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.game.GameActivity;
import com.syvavex.ginrummy.game.UIDimensions;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.ginrummy.model.GinrummyModelFactory;
import com.syvavex.ginrummy.model.GinrummyTableOptions;

public class GinrummyApplication extends BaseApplication {

    @Override
    public void onCreate() {
        // The Ginrummy object is created but not kept, so only its constructor's effects count.
        new Ginrummy();
        // The game, the model factory and the screen dimensions are all set before the base
        // application's own onCreate runs.
        AbstractModelFactory.setInstance(new GinrummyModelFactory());
        // Dimensions are taken once, at start-up, from the display metrics and configuration.
        UIDimensions.init(getResources().getDisplayMetrics(), getResources().getConfiguration());
        super.onCreate();
    }

    @Override
    public Class<? extends TableOptions> getTableOptionsClass() {
        return GinrummyTableOptions.class;
    }

    @Override
    public Class<? extends Activity> getCreateTableActivityClass() {
        return CreateTableActivity.class;
    }

    @Override
    public Class<? extends Activity> getGameActivityClass() {
        return GameActivity.class;
    }
}
