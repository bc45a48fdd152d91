/*
 * Holds one table's game state, which the network layer feeds with server events. It passes
 * changes on to two listener lists, one for game events and one for the status line. The
 * constructor finds the local player's side by matching the current player's pid against the
 * table's two seats, with seat 0 as south. When no seat matches, the player is watching and both
 * side fields stay null. Colors are relative to the local player: their own side is black, or
 * south when watching. Most handlers here do nothing and are for subclasses; onActionRecieved
 * drives the match and hand flags.
 */
package com.syvavex.base.game.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

import java.util.LinkedList;
import java.util.List;

/**
 * The state of the game at one table, fed by the game server's packets. A game's own state extends it; this base
 * keeps what every game shares.
 */
public class BaseGameState {

    /**
     * Seat 0 of the table is south and seat 1 is north.
     */
    public enum TableSide {
        NORTH, SOUTH;

        public TableSide reverse() {
            return this == NORTH ? SOUTH : NORTH;
        }
    }

    /** Game actions of the GAME packet. */
    public enum Action {
        /**
         * The numeric codes of the GAME packet; fromInt gives null for an unknown code.
         */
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
    protected final Clock clock;
    protected final List<OnGameStateChangedListener> listeners = new LinkedList<>();
    private final List<OnStatusMessageChangedListener> statusListeners = new LinkedList<>();
    /** The local player; mySide is null while watching. */
    protected Player me;
    protected TableSide mySide;
    /**
     * The opponent's side, always the reverse of mySide, and also null while watching.
     */
    protected TableSide myOp;
    protected TableSide currentTurn;
    protected boolean waitingForOpponentToStart;
    private boolean gameInProgress;
    private boolean roundInProgress;
    private String statusMessage = "";
    /**
     * The last text size given, reused when setStatusMessage is called without a size.
     */
    private float statusTextSize = StatusLine.DEFAULT_TEXT_SIZE;

    public BaseGameState(BaseTable table) {
        this.table = table;
        this.client = BaseApplication.getInstance().getConnectManager().getTcpClient();
        this.clock = new Clock(table.getOpt().timePerMove);
        // The clock gets the table's time per move. When it runs out, only the local player's own
        // turn reaches onMyTimeExpired.
        clock.setOnExpired(() -> {
            if (isMyTurn()) onMyTimeExpired();
        });
        // With no TCP client there is no player, so the loop below is skipped and the state counts
        // as watching.
        me = client != null ? client.getDataProvider().getCurrentPlayer() : null;
        for (int i = 0; me != null && i < 2; i++) {
            Player player = table.getPlayer(i);
            // For example, if me has the pid of seat 1, mySide becomes NORTH and myOp SOUTH.
            if (player != null && player.getPid() == me.getPid()) mySide = i == 0 ? TableSide.SOUTH : TableSide.NORTH;
        }
        if (mySide != null) myOp = mySide.reverse();
    }

    public Clock getClock() {
        return clock;
    }

    public boolean imPlaying() {
        return mySide != null;
    }

    public boolean imWatching() {
        return !imPlaying();
    }

    public boolean isRoundInProgress() {
        return roundInProgress;
    }

    public void setRoundInProgress(boolean roundInProgress) {
        this.roundInProgress = roundInProgress;
    }

    public TableSide getCurrentTurn() {
        return currentTurn;
    }

    /** The turn passes to the side: its clock starts and the listeners hear of it. */
    public void setCurrentTurn(TableSide turn) {
        currentTurn = turn;
        Color color = colorForSide(turn);
        // The listeners are copied first, so a listener may add or remove listeners during the
        // call; the same holds for the other notifications here.
        for (OnGameStateChangedListener listener : new LinkedList<>(listeners)) listener.onTurnChanged(color);
    }

    /** Sets the turn; unless forced, only when it changes. */
    public void setCurrentTurn(TableSide turn, boolean force) {
        // For example, setting SOUTH while the turn is already SOUTH does nothing unless force is
        // true.
        if (force || turn != currentTurn) setCurrentTurn(turn);
    }

    public boolean isMyTurn() {
        // imPlaying keeps a watcher's null side from matching a null turn.
        return imPlaying() && currentTurn == mySide;
    }

    public boolean canMove() {
        return isMyTurn();
    }

    public boolean isContinuePressed() {
        return false;
    }

    public boolean resetAbortFlagEveryRound() {
        return true;
    }

    public boolean shouldUrgeOtherPlayer() {
        return true;
    }

    public Color colorForSide(TableSide side) {
        if (side == null) return null;
        // When playing, the local side is black; when watching, south is black. A null side, as
        // before the first turn is set, gives null. For example, a player on north gets BLACK for
        // NORTH and WHITE for SOUTH.
        return side == mySide || (mySide == null && side == TableSide.SOUTH) ? Color.BLACK : Color.WHITE;
    }

    public Color getMyColor() {
        // Black by the same rule as colorForSide; watchers have no color.
        return imPlaying() ? Color.BLACK : null;
    }

    public Player getPlayer(Color color) {
        // Black maps to the local side (or south when watching), white to the opponent's side (or
        // north), and the side then picks seat 0 or 1. For example, a player on north asking for
        // white gets seat 0.
        TableSide side = color == Color.BLACK ? (mySide != null ? mySide : TableSide.SOUTH) : (myOp != null ? myOp : TableSide.NORTH);
        return table.getPlayer(side == TableSide.SOUTH ? 0 : 1);
    }

    public int getScore(Color color) {
        return 0;
    }

    /** Works the status message out again from the state. */
    public void refreshStatusMessage() {
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String message) {
        setStatusMessage(message, statusTextSize);
    }

    public void setStatusMessage(String message, float textSize) {
        // Both fields are stored before the listeners run, so getStatusMessage already returns the
        // new text inside a callback.
        statusMessage = message;
        statusTextSize = textSize;
        for (OnStatusMessageChangedListener listener : new LinkedList<>(statusListeners)) listener.onStatusMessageChanged(message, textSize);
    }

    public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
        statusListeners.add(listener);
    }

    public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
        statusListeners.remove(listener);
    }

    public void addOnGameStateChangedListener(OnGameStateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnGameStateChangedListener(OnGameStateChangedListener listener) {
        listeners.remove(listener);
    }

    public void onPlayerLeft(Player player) {
    }

    /** This player's move time ran out. */
    public void onMyTimeExpired() {
    }

    public void onRestartAccepted() {
    }

    /** A game command of the other side; true when the state used it. */
    public boolean onCommandRecieved(Command cmd, TableSide sender, Object obj) {
        return false;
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

    /** The server offers the start: the status line shows its button. */
    public void onStartButtonVisibility(boolean visible) {
        // Shown only outside a running match. Hiding the button leaves the message as it is.
        if (visible && !gameInProgress) setStatusMessage(BaseApplication.getInstance().getString(R.string.press_start));
    }

    /** A move in the extended move format. */
    public void onMoveRecieved(String move) {
    }

    public void onMoveRecieved(Player byPlayer, String rawMove) {
    }

    /** A hand starts (the first one starts the match), or the match ends or is broken off: the listeners hear of it. */
    public void onActionRecieved(Player player, Action action, byte[] data) {
        // Any other action, such as MELD or NEXT, is ignored here.
        if (action != Action.START && action != Action.END && action != Action.BREAK) return;
        // True only for a START that arrives with no match running; a START during a match is only
        // a new hand.
        boolean matchStarts = action == Action.START && !gameInProgress;
        // Both flags become true on START and false on END or BREAK.
        gameInProgress = roundInProgress = action == Action.START;
        for (OnGameStateChangedListener listener : new LinkedList<>(listeners)) {
            // For example, a first START gives each listener onGameStarted and then
            // onRoundStarted, while END or BREAK gives onRoundFinished and then onGameFinished.
            if (matchStarts) listener.onGameStarted();
            if (action == Action.START) {
                listener.onRoundStarted();
            } else {
                listener.onRoundFinished();
                listener.onGameFinished();
            }
        }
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
        // Only gameInProgress is cleared here.
        gameInProgress = false;
    }
}
