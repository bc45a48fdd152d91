/*
 * Holds one table's state on the client: twelve seats, its options, its owner, its chat lines and
 * a game state that is made on first use. Seat and option changes are pushed to registered
 * listeners. Seat and chat changes also bump version counters, which ChatDataSource readers can
 * compare to see what moved. Option changes also reach the game state, if one exists.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A table of the room: its options, its twelve seats (the first getGamePlayers() play, the rest watch), its owner,
 * its chat and the state of its game.
 */
public class BaseTable implements ChatDataSource {
    public static final int SEATS = 12;

    public interface OnTableChangedListener {
        void onPlayersChanged();

        void onOptionsChanged();

        void onPlayersSwap();
    }

    private final int tid;
    private TableOptions opt;
    /**
     * -1 means that no owner has been set.
     */
    private int owner = -1;
    private final Player[] players = new Player[SEATS];
    private final List<ChatLineModel> messages = new LinkedList<>();
    /**
     * Bumped on every chat line. Chat lines do not reach listeners at all; they show up only
     * through this counter.
     */
    private int messagesListVersion;
    /**
     * Bumped by setPlayer and by swapPlayers.
     */
    private int playersListVersion;
    private BaseGameState gameState;
    private final List<OnTableChangedListener> listeners = new LinkedList<>();

    public BaseTable(int tid, TableOptions opt) {
        this.tid = tid;
        // A null options object is replaced by the Builder's defaults, and setOpt ignores null, so
        // opt is never null.
        this.opt = opt != null ? opt : new TableOptions.Builder().create();
    }

    /** The game state of a new game at this table; a game overrides it with its own. */
    protected BaseGameState createGameState() {
        return new BaseGameState(this);
    }

    public int getTid() { return tid; }

    /** The number players see: tids count from 0, table numbers from 1. */
    public String getTableNumber() { return String.valueOf(tid + 1); }

    public TableOptions getOpt() { return opt; }

    /** Keeps the old options when the new ones could not be read. */
    public void setOpt(TableOptions opt) {
        if (opt == null) return;
        this.opt = opt;
        // Listeners are called on a copy of the list, so a listener may add or remove listeners
        // while it is being notified.
        for (OnTableChangedListener listener : new ArrayList<>(listeners)) listener.onOptionsChanged();
        if (gameState != null) gameState.onTableOptionsChanged();
    }

    public int getOwner() { return owner; }

    public void setOwner(int owner) { this.owner = owner; }

    public int getGamePlayers() { return 2; }

    /**
     * Seats outside 0..11 read as empty instead of throwing.
     */
    public Player getPlayer(int seat) { return seat >= 0 && seat < SEATS ? players[seat] : null; }

    public void setPlayer(int seat, Player player) {
        // An out-of-range seat is ignored, with no version bump and no listener call.
        if (seat < 0 || seat >= SEATS) return;
        players[seat] = player;
        playersListVersion++;
        for (OnTableChangedListener listener : new ArrayList<>(listeners)) listener.onPlayersChanged();
    }

    /**
     * White is seat 0 and black is seat 1, which are the two playing seats while getGamePlayers is
     * 2.
     */
    public Player getWhitePlayer() { return players[0]; }

    public Player getBlackPlayer() { return players[1]; }

    public boolean isAllPlaying() {
        // Only the playing seats are checked; the watchers' seats may be empty.
        for (int i = 0; i < getGamePlayers(); i++) if (players[i] == null) return false;
        return true;
    }

    public boolean hasPlayers() {
        for (Player player : players) if (player != null) return true;
        return false;
    }

    /** A table kept open by a phantom bot alone. */
    public boolean isPhantomTable() {
        // Also true for a table with no players at all, because the loop finds no one to reject.
        for (Player player : players) if (player != null && !player.isPhantomBot()) return false;
        return true;
    }

    public boolean isLadderGame() { return opt.ladder; }

    /** The table's price in tickets, or free. */
    public String getTicketString() {
        BaseApplication app = BaseApplication.getInstance();
        // A cost of 0 reads as free; any other cost reads as that many tickets.
        return opt.cost == 0 ? app.getString(R.string.table_free) : app.getString(R.string.table_tickets, opt.cost);
    }

    /** The points the match is played to. */
    public String getMatchString() {
        return BaseApplication.getInstance().getString(R.string.table_points, opt.maxPoints);
    }

    public String getWhitePlayerName() { return nameOf(getWhitePlayer()); }

    public String getBlackPlayerName() { return nameOf(getBlackPlayer()); }

    public String getWhitePlayerRating() { return ratingOf(getWhitePlayer()); }

    public String getBlackPlayerRating() { return ratingOf(getBlackPlayer()); }

    private static String nameOf(Player player) { return player == null ? null : player.getName(); }

    private static String ratingOf(Player player) { return player == null ? null : String.valueOf(player.getRating()); }

    public void swapPlayers(Player first, Player second) {
        // Each player's seat is found by scanning the table's seats. If either player is not
        // seated here, nothing changes.
        int a = first == null ? -1 : first.getSeat(this), b = second == null ? -1 : second.getSeat(this);
        if (a < 0 || b < 0) return;
        players[a] = second;
        players[b] = first;
        playersListVersion++;
        // A swap calls onPlayersSwap only, not onPlayersChanged.
        for (OnTableChangedListener listener : new ArrayList<>(listeners)) listener.onPlayersSwap();
    }

    public BaseGameState getGameState() {
        // Made on first use through createGameState, so that a subclass's own state is the one
        // built.
        if (gameState == null) gameState = createGameState();
        return gameState;
    }

    public void resetGameState() {
        if (gameState != null) gameState.onReset();
        // After a reset, the next getGameState call builds a fresh state.
        gameState = null;
    }

    public void chatLineRecieved(ChatLineModel line) {
        messages.add(line);
        messagesListVersion++;
    }

    public void addOnTableChangedListener(OnTableChangedListener listener) {
        // A listener that is already registered is not added again.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOnTableChangedListener(OnTableChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<Player> getPlayersList() {
        List<Player> list = new ArrayList<>();
        // Empty seats are skipped, so positions in the list do not match seat numbers.
        for (Player player : players) if (player != null) list.add(player);
        return list;
    }

    @Override
    public int getPlayersListVersion() { return playersListVersion; }

    @Override
    public List<ChatLineModel> getMessages() { return new ArrayList<>(messages); }

    @Override
    public int getMessagesListVersion() { return messagesListVersion; }

    /**
     * For tid 4 the title is "#5".
     */
    @Override
    public String getChatTitle() { return "#" + getTableNumber(); }

    @Override
    public int getChatTableId() { return tid; }
}
