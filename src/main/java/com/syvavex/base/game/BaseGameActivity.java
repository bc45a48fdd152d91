package com.syvavex.base.game;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

/**
 * The screen of a table's game: the table the player is at and the state of its game.
 */
public abstract class BaseGameActivity extends BaseActivity {
    protected BaseTable table;
    protected BaseGameState state;

    protected BaseTable getTable() {
        return table;
    }

    public BaseGameState getState() {
        return state;
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    /** Back at the table: the notification that it is running goes. */
    @Override
    protected void onResume() {
        super.onResume();
        TCPClient client = getConnectManager().getTcpClient();
        if (client != null) client.getDataProvider().hideServiceNotification();
    }

    /** Away from the table while its game runs: a notification tells so. */
    @Override
    protected void onPause() {
        TCPClient client = getConnectManager().getTcpClient();
        if (client != null) client.getDataProvider().showServiceNotification();
        super.onPause();
    }

    /** Leaves the table; the main hall opens when asked for. */
    public void leaveTable(boolean needStartMainHallActivity) {
        TCPClient client = getConnectManager().getTcpClient();
        if (client != null) client.getDataProvider().leaveTable(this, needStartMainHallActivity);
    }
}
