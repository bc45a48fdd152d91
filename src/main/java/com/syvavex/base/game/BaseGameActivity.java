package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.domain.helpers.CheckGuestHelper;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;

import kotlin.Unit;

/**
 * The screen of a table's game: the table the player is at and the state of its game.
 */
public abstract class BaseGameActivity extends BaseActivity implements OnGameStateChangedListener {
    protected BaseTable table;
    protected BaseGameState state;
    protected GameMenu menu;
    /** Ends a guest's play once the guest has played enough games, and keeps the table's chat from a guest. */
    protected final CheckGuestHelper checkGuestHelper = new CheckGuestHelper(this);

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
        checkGuestHelper.registerListener();
    }

    /** Away from the table while its game runs: a notification tells so. */
    @Override
    protected void onPause() {
        TCPClient client = getConnectManager().getTcpClient();
        if (client != null) client.getDataProvider().showServiceNotification();
        checkGuestHelper.unregisterListener();
        super.onPause();
    }

    /** Opens the table's chat, unless the player is a guest. */
    public void onChatButtonClick(View view) {
        checkGuestHelper.onChatButtonClick(table.getTid(), "chat", () -> {
            startActivity(new Intent(this, ChatActivity.class).putExtra(ChatActivity.INTENT_EXTRA_TABLE_ID, table.getTid()));
            return Unit.INSTANCE;
        });
    }

    /** Leaves the table; the main hall opens when asked for. */
    public void leaveTable(boolean needStartMainHallActivity) {
        TCPClient client = getConnectManager().getTcpClient();
        if (client != null) client.getDataProvider().leaveTable(this, needStartMainHallActivity);
    }

    /** The view the game lays its panels out in. */
    protected abstract View getLayoutRootElement();

    /** Adds the game's buttons to the menu. */
    protected void onCreateMenu() {
    }

    /** Shows or hides the menu's buttons for the state of the game. */
    protected void onUpdateMenu() {
    }

    public void onMenuItemClick(int itemId) {
    }

    protected int getMenuColumnsCount() {
        return 3;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu options) {
        if (menu == null) {
            menu = new GameMenu();
            onCreateMenu();
        }
        if (state != null) onUpdateMenu();
        options.clear();
        for (GameMenu.Item item : menu.getItems()) {
            if (item.isVisible()) options.add(Menu.NONE, item.id, Menu.NONE, item.titleRes).setIcon(item.getImageRes());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onMenuItemClick(item.getItemId());
        return true;
    }

    /** Connects to the game server again; the table comes back with the session. */
    protected void reconnect() {
        TCPClient client = getConnectManager().getTcpClient();
        if (client != null) client.getConnectionModule().reconnect();
    }

    /** Asks before leaving the table. */
    protected void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.ask_leave_table)
                .setPositiveButton(R.string.yes, (dialog, which) -> leaveTable(true))
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
