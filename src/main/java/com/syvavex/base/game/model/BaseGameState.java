package com.syvavex.base.game.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * The state of the game at one table, fed by the game server's packets. A game's own state extends it; this base
 * keeps what every game shares.
 */
public class BaseGameState {

    public enum TableSide {
        NORTH, SOUTH;

        public TableSide reverse() {
            return this == NORTH ? SOUTH : NORTH;
        }
    }

    /** Game actions of the GAME packet. */
    public enum Action {
        START(1), END(2), BREAK(3), TRNID(4), MELD(5), CONTINUE(6), NEXT(7), SKIP(8), START_PRESSED(9);

        public final int value;

        Action(int value) {
            this.value = value;
        }

        public static Action fromInt(int value) {
            for (Action action : values()) if (action.value == value) return action;
            return null;
        }
    }

    /** Game commands of the COMMAND packet. */
    public enum Command {
        MELD(1);

        public final int value;

        Command(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    protected final TCPClient client;
    protected final BaseTable table;
    private boolean gameInProgress;

    public BaseGameState(BaseTable table) {
        this.table = table;
        this.client = BaseApplication.getInstance().getConnectManager().getTcpClient();
    }

    public TCPClient getClient() {
        return client;
    }

    public BaseTable getTable() {
        return table;
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }

    public void setGameInProgress(boolean gameInProgress) {
        this.gameInProgress = gameInProgress;
    }

    public void onPlayerJoined(Player player) {
    }

    public void onStartOpenGame() {
    }

    public void opponentLeftTable() {
    }

    public void onUrgeRecieved() {
    }

    public void onGameDelayReceived(boolean hasDelay) {
    }

    public void onStartButtonVisibility(boolean visible) {
    }

    /** A move in the extended move format. */
    public void onMoveRecieved(String move) {
    }

    public void onMoveRecieved(Player byPlayer, String rawMove) {
    }

    public void onActionRecieved(Player player, Action action, byte[] data) {
        if (action == Action.START) gameInProgress = true;
        else if (action == Action.END || action == Action.BREAK) gameInProgress = false;
    }

    public void loadGame(byte status, byte turn, int[] times, String moves) {
    }

    public void onScoresRecieved(int type, int[] score) {
    }

    public void onScoresRecieved(String scores) {
    }

    public void onDealRecieved(int type, String deal) {
    }

    public void onReconnectionRecieved(DataProvider.GameCommand command, Player player, int par) {
    }

    public void onExitDialogDisapper(boolean exit) {
    }

    public void onTableOptionsChanged() {
    }

    /** The table drops this state: a new game gets a new one. */
    public void onReset() {
        gameInProgress = false;
    }
}
