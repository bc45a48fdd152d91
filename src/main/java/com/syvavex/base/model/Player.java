package com.syvavex.base.model;

import android.graphics.Bitmap;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A player in the game room.
 */
public class Player {

    /** Bits of the player's status flags. */
    public enum Flag {
        BADGUY(1), VIP(2), PROMO(4), MONEY(8), ANDRDEBUG(16), ADMIN(32), TD(64), TESTER(128), NOT_PLAYER(256);

        public final long value;

        Flag(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum AvatarSize {
        SMALL(0), MEDIUM(1), BIG(2);

        public final int value;

        AvatarSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AvatarSize fromInt(int value) {
            for (AvatarSize size : values()) {
                if (size.value == value) return size;
            }
            return null;
        }
    }

    public interface OnAvatarChangedListener {
        void onNewAvatarDownloaded();
    }

    private static final int[] TABLE_PRICES = {1, 2, 4, 10, 20};

    /** Avatar ids of the server's bots: 100..103 and 200..203. */
    private static final int BOT_AVATAR_MIN = 100;
    /** The avatar flag bit that marks the player's stated flags as a bot's. */
    public static final int AVATAR_BOT_FLAG = 0x8000;
    /** A bot that only keeps a table open. */
    public static final int AVATAR_PHANTOM_FLAG = 0x4000;

    private final int pid;
    private final String name;
    private final int curGameId;
    private int rating;
    private final boolean adult;
    private final boolean online;
    private final int avatarFlag;
    private final byte seat;
    private int avatar;
    private long flags;
    private boolean bot;
    private boolean away;
    private boolean muted;
    private boolean ignored;
    private long lag;
    private String country;
    private String countryCode;
    private float ticketBalance;
    private Stat statistics;
    private BaseTable table;
    private final Bitmap[] avatarBitmaps = new Bitmap[AvatarSize.values().length];
    private final List<OnAvatarChangedListener> avatarListeners = new LinkedList<>();

    /**
     * avatarFlag carries the avatar id in its low bits and the bot and phantom marks in its high bits.
     */
    public Player(int pid, String name, int curGameId, int rating, boolean adult, boolean online, int avatarFlag) {
        this(pid, name, curGameId, rating, adult, online, avatarFlag, (byte) -1);
    }

    public Player(int pid, String name, int curGameId, int rating, boolean adult, boolean online, int avatarFlag, byte seat) {
        this.pid = pid;
        this.name = name;
        this.curGameId = curGameId;
        this.rating = rating;
        this.adult = adult;
        this.online = online;
        this.avatarFlag = avatarFlag;
        this.seat = seat;
        this.avatar = avatarFlag & 0x3FFF;
    }

    public int getPid() { return pid; }

    public String getName() { return name; }

    /** The name as ticket play shows it: a ticket player's is marked. */
    public String getMoneyUsername() { return isMoneyPlayer() ? name + " $" : name; }

    public int getCurGameId() { return curGameId; }

    public int getRating() { return rating; }

    public void setRating(int rating) { this.rating = rating; }

    public int getAvatar() { return avatar; }

    public void setAvatar(int avatar) { this.avatar = avatar; }

    public Bitmap[] getAvatarBitmaps() { return avatarBitmaps; }

    public List<OnAvatarChangedListener> getAvatarListeners() { return avatarListeners; }

    public void addOnAvatarChangedListener(OnAvatarChangedListener listener) {
        if (!avatarListeners.contains(listener)) avatarListeners.add(listener);
    }

    public void removeOnAvatarChangedListener(OnAvatarChangedListener listener) {
        avatarListeners.remove(listener);
    }

    /** The bitmap received for this size, if any; built-in avatars go through AvatarHelper. */
    public Bitmap getAvatar(AvatarSize size) { return avatarBitmaps[size.value]; }

    public void setAvatar(AvatarSize size, Bitmap bitmap) {
        avatarBitmaps[size.value] = bitmap;
        avatar = 0;
        for (OnAvatarChangedListener listener : new LinkedList<>(avatarListeners)) listener.onNewAvatarDownloaded();
    }

    public long getFlags() { return flags; }

    public void setFlags(long flags) { this.flags = flags; }

    private boolean hasFlag(Flag flag) { return (flags & flag.value) != 0; }

    public boolean isMoneyPlayer() { return hasFlag(Flag.MONEY); }

    public boolean isAdmin() { return hasFlag(Flag.ADMIN); }

    public boolean isTD() { return hasFlag(Flag.TD); }

    public boolean isTester() { return hasFlag(Flag.TESTER); }

    /** A watcher who may not play, as the server marks anonymous visitors. */
    public boolean isNotPlayer() { return hasFlag(Flag.NOT_PLAYER); }

    /** A server bot: marked so by its avatar flag or by an ALIVE packet. */
    public boolean isBotPlayer() { return bot || (avatarFlag & AVATAR_BOT_FLAG) != 0 || avatar >= BOT_AVATAR_MIN; }

    public boolean isPhantomBot() { return (avatarFlag & AVATAR_PHANTOM_FLAG) != 0; }

    public boolean isBot() { return bot; }

    public void setBot(boolean bot) { this.bot = bot; }

    public boolean isAway() { return away; }

    public void setAway(boolean away) { this.away = away; }

    public boolean isMuted() { return muted; }

    public void setMuted(boolean muted) { this.muted = muted; }

    public boolean isIgnored() { return ignored; }

    public void setIgnored(boolean ignored) { this.ignored = ignored; }

    public boolean isAdult() { return adult; }

    public boolean isOnline() { return online; }

    public long getLag() { return lag; }

    public void setLag(long lag) { this.lag = lag; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public float getTicketBalance() { return ticketBalance; }

    public void setTicketBalance(float ticketBalance) { this.ticketBalance = ticketBalance; }

    public Stat getStatistics() { return statistics; }

    /** The statistics also carry the player's rating, flags and ticket balance. */
    public void setStatistics(Stat stat) {
        statistics = stat;
        rating = stat.rating;
        flags = stat.flags;
        ticketBalance = stat.ticketBalance;
    }

    /** The table prices this player may choose: in a tournament room a free table too. */
    public List<PriceOption> getAvailablePriceOptions(boolean tournament) {
        BaseApplication app = BaseApplication.getInstance();
        List<PriceOption> options = new ArrayList<>();
        if (tournament) options.add(new PriceOption(0, app.getString(R.string.table_free)));
        for (int price : TABLE_PRICES) options.add(new PriceOption(price, app.getString(R.string.table_tickets, price)));
        return options;
    }

    /** In the room and at no table. */
    public boolean isIdle() { return table == null; }

    public BaseTable getTable() { return table; }

    public void setTable(BaseTable table) { this.table = table; }

    public boolean isMyTable(BaseTable table) { return table != null && this.table == table; }

    /** Seated in one of the table's playing seats. */
    public boolean isPlaying(BaseTable table) {
        int seat = getSeat(table);
        return seat >= 0 && seat < table.getGamePlayers();
    }

    /** The seat at the table, or -1. */
    public int getSeat(BaseTable table) {
        if (table == null) return -1;
        for (int i = 0; i < BaseTable.SEATS; i++) {
            if (table.getPlayer(i) == this) return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        return name;
    }
}
