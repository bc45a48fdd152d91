// Plain stand-in for the game room server (a game's server, not rebuilt here), for runs and tests on this machine.
// It speaks the client's binary protocol over TCP, each packet framed as an unsigned 16-bit length followed by the
// type byte and the payload. It admits only sessions that the stand-in API server issued, keeps the room's players
// and tables in memory and tells every client about them, relays lobby, table and private chat, and takes table
// creation, options, joins, leaves, invitations, bans, keep-alives, lag probes and the quit.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.Hit;
import com.syvavex.ginrummy.game.model.Meld;

public class GameServer {
    /** Shuffles the decks. */
    public Random random = new Random();
    /** Client to server packet types. */
    static final int C_MESSAGE = 1, C_JOIN_TABLE = 2, C_TABLE = 3, C_PLAY = 4, C_QUIT = 5, C_LAG = 7, C_INVITE = 12,
            C_MOVE = 13, C_ALIVE = 14, C_TABLE_OP = 15, C_COMMAND = 16, C_IDENT = 18, C_LOCALE = 19, C_LOGIN = 127;
    /** Server to client packet types. */
    static final int S_ERROR = 1, S_JOIN = 2, S_LEAVE = 3, S_TABLE_OPT = 4, S_TABLE_PLAYER = 5, S_MESSAGE = 6,
            S_STAT = 9, S_LAG = 10, S_TABLE_LEAVE = 11, S_INVITE = 23, S_TABLE_OWN = 25, S_COMMAND = 28, S_WIN = 15, S_YOU_ARE = 127;
    /** PLAY commands and the match result, as the client's PlayCommand and DataProvider.WinAction/WinReason number them. */
    static final int PLAY_START = 1, PLAY_SKIP = 3, PLAY_RESIGN = 4, PLAY_ABORT = 5, PLAY_CONTINUE = 6, WIN_ACTION = 6,
            REASON_RESIGN = 1, REASON_POINTS = 0, REASON_LEAVE = 20;
    /** The game's packets, actions (BaseGameState.Action), deals and string commands, as the client numbers them. */
    static final int S_GAME = 7, S_MOVE = 8, S_DEAL = 29, S_STRING_COMMAND = 34, ACTION_START = 1, ACTION_END = 2,
            ACTION_BREAK = 3, ACTION_TRNID = 4, ACTION_MELD = 5, ACTION_CONTINUE = 6, ACTION_SKIP = 8,
            ACTION_START_PRESSED = 9, DEAL_HAND = 2, DEAL_OPEN = 4, STRING_SCORE = 2, COMMAND_MELD = 1, NO_PLAYER = -3,
            GIN_BONUS = 25, UNDERCUT_BONUS = 25;
    /** Chat kinds, as the client's DataProvider.MessageType numbers them. */
    static final int CHAT_ALL = -2, CHAT_TABLE = -3, CHAT_INDIV = -4, CHAT_COMMAND = -5, CHAT_YOU = -6;
    /** Chat commands, as the client's DataProvider.GameCommand numbers them. */
    static final int CMD_MUTE = 0, CMD_UNMUTE = 1, CMD_IGNORE = 2, CMD_UNIGNORE = 3, CMD_HELP = 4, CMD_START_BUTTON = 25;
    /** Join modes, as the client's SendMessageHelper.JoinMode numbers them. */
    static final int LEAVE_S = -3, LEAVE = -2, PLAY = 0, WATCH = 1, INVITED = 2;
    static final int SEATS = 12, GAME_PLAYERS = 2, INVITE_ALL = 0, INVITE_DECLINE = 2, TABLE_OP_BAR = 1;
    static final int LAG_REQ = 1, LAG_RES = 2, RECONNECTIONS = 3, GAME_ID = 3;
    /** The game progress packet, and the hand's states as the client's GameState.GinState numbers them. */
    static final int S_PROGRESS = 24, STATE_MOVE_TAKE = 0, STATE_MOVE_DROP = 1, STATE_STOP = 2, STATE_DROP = 3,
            STATE_INIT = 4, STATE_INIT_0 = 5, STATE_KNOCK = 7, STATE_WATCH = 8, STATE_MOVE_DROP_OP = 12;
    /** How long a player whose connection dropped during a game keeps his seat: the client's reconnection window. */
    static final long HOLD_MS = 60_000;

    /** One connected player. */
    class Client {
        final Socket socket;
        final DataOutputStream out;
        ApiServer.User user;
        int pid;
        /** Whether the player quit, rather than lost the connection. */
        boolean quit;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void send(int type, Packet packet) {
            byte[] bytes = packet.bytes(type);
            synchronized (out) {
                try {
                    out.writeShort(bytes.length);
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One table of the room. The options are kept as the client wrote them, for every client to read. */
    static class Table {
        final int tid;
        byte[] options;
        int owner;
        final Client[] seats = new Client[SEATS];
        final Set<Integer> invited = new HashSet<>();
        final Set<Integer> banned = new HashSet<>();
        Game game;

        Table(int tid) {
            this.tid = tid;
        }

        /** The options begin with the ticket cost (int), the time per move (short) and the flags no watchers,
         * ladder and invite only (a byte each). */
        int cost() { return ByteBuffer.wrap(options).getInt(0); }

        boolean noWatchers() { return options[6] != 0; }

        int maxPoints() { return ByteBuffer.wrap(options).getShort(10); }

        /** The game type's byte follows the base options: 0 gin only, 1 knock with up to 10, 2 the upcard's. */
        int gameType() { return options.length > 12 ? options[12] : 0; }

        boolean ladder() { return options[7] != 0; }

        boolean inviteOnly() { return options[8] != 0; }

        int seatOf(Client client) {
            for (int i = 0; i < SEATS; i++) if (seats[i] == client) return i;
            return -1;
        }

        boolean isEmpty() {
            for (Client c : seats) if (c != null) return false;
            return true;
        }
    }

    /** A packet's payload, written as the client's DataInputStream reads it. */
    static class Packet {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Packet b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet s(int v) { try { out.writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet l(long v) { try { out.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet f(float v) { try { out.writeFloat(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet z(boolean v) { try { out.writeBoolean(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet u(String v) { try { out.writeUTF(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Packet raw(byte[] v) { try { out.write(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }

        byte[] bytes(int type) {
            byte[] payload = bytes.toByteArray();
            byte[] result = new byte[payload.length + 1];
            result[0] = (byte) type;
            System.arraycopy(payload, 0, result, 1, payload.length);
            return result;
        }
    }

    private final ApiServer api;
    private volatile ServerSocket serverSocket;
    private final Map<Integer, Client> clients = new LinkedHashMap<>();
    private final Map<Integer, Table> tables = new LinkedHashMap<>();
    /** Pids stay with their user across reconnections. */
    private final Map<Long, Integer> pids = new HashMap<>();
    private int nextPid = 1;
    private volatile boolean running = true;

    public GameServer(ApiServer api, int port) throws IOException {
        this.api = api;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    if (serverSocket.isClosed()) {
                        // The room is away for a while
                        Thread.sleep(20);
                        continue;
                    }
                    Socket socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    Client client = new Client(socket);
                    Thread reader = new Thread(() -> serve(client), "stand-in game client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException | InterruptedException e) {
                    if (!running) return;
                }
            }
        }, "stand-in game server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Client client : new ArrayList<>(clients.values())) client.close();
        }
    }

    /** Takes the room away for a while, as an outage would: every connection drops and none is taken until then. */
    public void outage(long ms) throws IOException {
        int port = getPort();
        serverSocket.close();
        synchronized (this) {
            for (Client client : new ArrayList<>(clients.values())) client.close();
        }
        Thread back = new Thread(() -> {
            try {
                Thread.sleep(ms);
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, "stand-in game server outage");
        back.setDaemon(true);
        back.start();
    }

    /** Closes a player's connection as a network failure would. */
    public synchronized void dropConnection(String name) {
        for (Client client : clients.values()) if (client.user.name.equalsIgnoreCase(name)) client.close();
    }

    /** Whether the named player is in the room. */
    public synchronized boolean isConnected(String name) {
        for (Client client : clients.values()) if (client.user.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Asks every client for its lag; the answers are shared with the room. */
    public synchronized void probeLag() {
        for (Client client : clients.values()) {
            client.send(S_LAG, new Packet().b(LAG_REQ).s(client.pid).s(-1).l(System.currentTimeMillis()));
        }
    }

    private void serve(Client client) {
        try (DataInputStream in = new DataInputStream(client.socket.getInputStream())) {
            while (running) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                if (frame.length == 0) continue;
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(frame, 1, frame.length - 1));
                synchronized (this) {
                    if (!handle(client, frame[0] & 0xFF, packet)) break;
                }
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            // the connection failed
        } finally {
            synchronized (this) {
                leaveRoom(client);
            }
            client.close();
        }
    }

    /** Handles one packet; false ends the connection. */
    private boolean handle(Client client, int type, DataInputStream in) throws IOException {
        if (client.user == null && type != C_LOGIN) return true;
        switch (type) {
            case C_LOGIN: return login(client, in);
            case C_MESSAGE: chat(client, in.readShort(), in.readShort(), in.readUTF()); return true;
            case C_JOIN_TABLE: joinTable(client, in.readShort(), in.readByte()); return true;
            case C_TABLE: tableOptions(client, in.readShort(), in.readAllBytes()); return true;
            case C_INVITE: invite(client, in.readByte(), in.readShort(), in.readShort()); return true;
            case C_TABLE_OP: tableOp(client, in.readByte(), in.readShort(), in.readShort()); return true;
            case C_LAG: lag(client, in.readByte(), in.readShort(), in.readShort(), in.readLong()); return true;
            case C_PLAY: play(client, in.readByte(), in.readShort(), in.readShort()); return true;
            case C_MOVE: move(client, in.readShort(), in.readInt(), in.readNBytes(in.readUnsignedByte())); return true;
            case C_COMMAND: command(client, in.readShort(), in.readShort(), in.readShort(), new String(in.readNBytes(in.readUnsignedByte()))); return true;
            case C_QUIT:
                client.quit = true;
                return false;
            default: return true; // keep-alive, identification, locale and the game's packets
        }
    }

    private boolean login(Client client, DataInputStream in) throws IOException {
        in.readByte();
        String name = in.readUTF(), session = in.readUTF();
        ApiServer.User user = api.userBySession(session);
        if (user == null || !user.name.equalsIgnoreCase(name)) {
            // Refused: the client closes the connection once it has read why
            client.send(S_ERROR, new Packet().b(0).b(5));
            client.socket.shutdownOutput();
            return true;
        }
        List<Table> back = new ArrayList<>();
        for (Client old : new ArrayList<>(clients.values())) {
            if (old.user != user) continue;
            // The same player again, back within the reconnection window or on a new connection: his seats are his
            for (Table table : tables.values()) {
                int seat = table.seatOf(old);
                if (seat >= 0) {
                    table.seats[seat] = client;
                    back.add(table);
                }
            }
            clients.remove(old.pid);
            old.close();
        }
        client.user = user;
        client.pid = pids.computeIfAbsent(user.id, id -> nextPid++);
        clients.put(client.pid, client);
        client.send(S_YOU_ARE, new Packet().s(client.pid).i(RECONNECTIONS));
        for (Client other : clients.values()) {
            client.send(S_JOIN, join(other));
            client.send(S_STAT, stat(other));
            if (other != client) {
                other.send(S_JOIN, join(client));
                other.send(S_STAT, stat(client));
            }
        }
        for (Table table : tables.values()) {
            client.send(S_TABLE_OPT, new Packet().s(table.tid).raw(table.options));
            client.send(S_TABLE_OWN, new Packet().s(table.tid).s(table.owner));
            for (int seat = 0; seat < SEATS; seat++) {
                if (table.seats[seat] != null) client.send(S_TABLE_PLAYER, seatPacket(table, seat));
            }
        }
        for (Table table : back) {
            if (table.game != null && table.game.trid != 0) client.send(S_PROGRESS, progress(table, table.seatOf(client)));
        }
        return true;
    }

    private Packet join(Client c) {
        return new Packet().s(c.pid).u(c.user.name).s(GAME_ID).i(c.user.rating).z(true).z(true).s(0);
    }

    private Packet stat(Client c) {
        return new Packet().s(c.pid).i(c.user.rating).i(c.user.won).i(c.user.lost).i(c.user.drawn).l(c.user.flags).f((float) c.user.balance);
    }

    private Packet seatPacket(Table table, int seat) {
        return new Packet().s(table.tid).b(seat).s(table.seats[seat].pid);
    }

    private void broadcast(int type, Packet packet) {
        for (Client c : clients.values()) c.send(type, packet);
    }

    private void error(Client client, int category, int number) {
        client.send(S_ERROR, new Packet().b(category).b(number));
    }

    private void chat(Client sender, int mode, int tid, String text) {
        if (text.trim().isEmpty()) return;
        if (mode == CHAT_ALL) {
            broadcast(S_MESSAGE, chatLine(CHAT_ALL, sender.pid, -1, text));
        } else if (mode == CHAT_TABLE) {
            Table table = tables.get(tid);
            if (table == null || table.seatOf(sender) < 0) return;
            for (Client c : table.seats) if (c != null) c.send(S_MESSAGE, chatLine(CHAT_TABLE, sender.pid, tid, text));
        } else if (mode == CHAT_COMMAND) {
            command(sender, tid, text.trim());
        } else if (mode > 0) {
            Client receiver = clients.get(mode);
            if (receiver == null) {
                error(sender, 4, 4);
                return;
            }
            receiver.send(S_MESSAGE, chatLine(CHAT_INDIV, sender.pid, -1, text));
            sender.send(S_MESSAGE, chatLine(CHAT_YOU, sender.pid, -1, text));
        }
    }

    /** Chat commands: /mute, /unmute, /ignore and /unignore a player by name, and /help. */
    private void command(Client sender, int tid, String text) {
        String[] words = text.substring(1).split("\\s+", 2);
        int command;
        switch (words[0].toLowerCase()) {
            case "mute": command = CMD_MUTE; break;
            case "unmute": command = CMD_UNMUTE; break;
            case "ignore": command = CMD_IGNORE; break;
            case "unignore": command = CMD_UNIGNORE; break;
            case "help":
                sender.send(S_COMMAND, new Packet().b(CMD_HELP).s(sender.pid).s(tid).i(0));
                return;
            default:
                error(sender, 4, 1);
                return;
        }
        Client target = null;
        for (Client c : clients.values()) if (words.length > 1 && c.user.name.equalsIgnoreCase(words[1].trim())) target = c;
        if (target == null) {
            error(sender, 4, 4);
            return;
        }
        sender.send(S_COMMAND, new Packet().b(command).s(target.pid).s(tid).i(0));
    }

    private Packet chatLine(int kind, int sender, int tid, String text) {
        return new Packet().b(kind).s(sender).s(tid).u(text).u("0x000000");
    }

    private void joinTable(Client client, int tid, int mode) {
        Table table = tables.get(tid);
        if (mode == LEAVE || mode == LEAVE_S) {
            if (table != null) leaveGameTable(client, table);
            return;
        }
        if (table == null) {
            error(client, 1, 9);
            return;
        }
        if (table.banned.contains(client.pid)) {
            error(client, 1, 20);
            return;
        }
        int from, to;
        if (mode == WATCH) {
            if (table.noWatchers() || table.cost() > 0) {
                error(client, 1, 6);
                return;
            }
            from = GAME_PLAYERS;
            to = SEATS;
        } else {
            if (table.inviteOnly() && mode != INVITED && !table.invited.contains(client.pid) && table.owner != client.pid) {
                error(client, 1, 3);
                return;
            }
            if (table.cost() > 0 && client.user.balance * 2 < table.cost()) {
                error(client, 0, 11);
                return;
            }
            from = 0;
            to = GAME_PLAYERS;
        }
        int seat = -1;
        for (int i = from; i < to && seat < 0; i++) if (table.seats[i] == null) seat = i;
        if (seat < 0) {
            error(client, 1, 6);
            return;
        }
        for (Table other : new ArrayList<>(tables.values())) {
            if (other.seatOf(client) >= 0) leaveTable(client, other);
        }
        if (tables.get(tid) == null) return;
        table.seats[seat] = client;
        table.invited.remove(client.pid);
        broadcast(S_TABLE_PLAYER, seatPacket(table, seat));
        if (table.game != null && table.game.trid != 0 && seat >= GAME_PLAYERS) client.send(S_PROGRESS, progress(table, seat));
        offerStart(table);
    }

    /** Both seats taken and no game running: the players are offered the start. */
    private void offerStart(Table table) {
        if (table.seats[0] != null && table.seats[1] != null && table.game == null)
            toPlayers(table, S_COMMAND, () -> new Packet().b(CMD_START_BUTTON).s(table.owner).s(table.tid).i(1));
    }

    private void leaveTable(Client client, Table table) {
        int seat = table.seatOf(client);
        if (seat < 0) return;
        table.seats[seat] = null;
        broadcast(S_TABLE_LEAVE, new Packet().s(table.tid).b(seat).s(client.pid));
        if (table.isEmpty()) {
            tables.remove(table.tid);
        } else if (table.owner == client.pid) {
            for (Client c : table.seats) {
                if (c != null) {
                    table.owner = c.pid;
                    broadcast(S_TABLE_OWN, new Packet().s(table.tid).s(table.owner));
                    break;
                }
            }
        }
    }

    /** A new table (tid below 0) seats its creator as owner; an owner's options change the table's. */
    private void tableOptions(Client client, int tid, byte[] options) {
        if (tid < 0) {
            int newTid = 0;
            while (tables.containsKey(newTid)) newTid++;
            Table table = new Table(newTid);
            table.options = options;
            table.owner = client.pid;
            for (Table other : new ArrayList<>(tables.values())) {
                if (other.seatOf(client) >= 0) leaveTable(client, other);
            }
            tables.put(newTid, table);
            broadcast(S_TABLE_OPT, new Packet().s(newTid).raw(options));
            broadcast(S_TABLE_OWN, new Packet().s(newTid).s(client.pid));
            table.seats[0] = client;
            broadcast(S_TABLE_PLAYER, seatPacket(table, 0));
            return;
        }
        Table table = tables.get(tid);
        if (table == null) {
            error(client, 1, 9);
        } else if (table.owner != client.pid) {
            error(client, 1, 5);
        } else {
            table.options = options;
            broadcast(S_TABLE_OPT, new Packet().s(tid).raw(options));
        }
    }

    private void invite(Client client, int type, int pid, int tid) {
        if (type == INVITE_DECLINE) {
            Client inviter = clients.get(pid);
            if (inviter != null) inviter.send(S_INVITE, new Packet().b(INVITE_DECLINE).s(client.pid));
            return;
        }
        Table table = tables.get(tid);
        if (table == null || table.seatOf(client) < 0) {
            error(client, 1, 8);
            return;
        }
        List<Client> invitees = new ArrayList<>();
        if (type == INVITE_ALL) {
            for (Client c : clients.values()) if (c != client && table.seatOf(c) < 0) invitees.add(c);
        } else if (clients.containsKey(pid)) {
            invitees.add(clients.get(pid));
        } else {
            error(client, 1, 10);
            return;
        }
        for (Client c : invitees) {
            table.invited.add(c.pid);
            c.send(S_INVITE, new Packet().b(type).s(client.pid));
        }
    }

    private void tableOp(Client client, int mode, int tid, int pid) {
        Table table = tables.get(tid);
        if (table == null) return;
        if (table.owner != client.pid) {
            error(client, 1, 5);
            return;
        }
        Client target = clients.get(pid);
        if (mode == TABLE_OP_BAR && target != null && target != client) {
            table.banned.add(pid);
            leaveTable(target, table);
        }
    }

    /** Play commands of a seated player. A resignation ends the match: the opponent wins. */
    private void play(Client client, int command, int pid, int tid) {
        Table table = tables.get(tid);
        if (table == null || table.seatOf(client) < 0 || table.seatOf(client) >= GAME_PLAYERS) {
            error(client, 1, 8);
            return;
        }
        int seat = table.seatOf(client);
        Game game = table.game;
        if (command == PLAY_RESIGN) {
            Client winner = table.seats[1 - seat];
            if (game != null) breakOff(table, client);
            if (winner != null) matchEnd(table, winner, REASON_RESIGN);
            offerStart(table);
        } else if (command == PLAY_ABORT && game != null) {
            // The game is called off once both players asked for it
            game.aborted[seat] = true;
            if (game.aborted[1 - seat]) {
                breakOff(table, client);
                offerStart(table);
            }
        } else if (command == PLAY_START) {
            if (game == null) game = table.game = new Game();
            game.started[seat] = true;
            toPlayers(table, S_GAME, () -> gamePacket(client.pid, table.tid, ACTION_START_PRESSED, ""));
            if (game.started[0] && game.started[1] && game.trid == 0 && table.seats[1 - seat] != null) {
                game.trid = 1 + (System.nanoTime() & 0xFFFFFF);
                String trid = String.valueOf(game.trid);
                toPlayers(table, S_GAME, () -> gamePacket(client.pid, table.tid, ACTION_TRNID, trid));
                deal(table);
            }
        } else if (command == PLAY_SKIP && game != null) {
            game.turn = 1 - seat;
            game.passes++;
            toPlayers(table, S_GAME, () -> gamePacket(client.pid, table.tid, ACTION_SKIP, ""));
        } else if (command == PLAY_CONTINUE && game != null && game.knocker >= 0) {
            game.continued[seat] = true;
            toPlayers(table, S_GAME, () -> gamePacket(client.pid, table.tid, ACTION_CONTINUE, ""));
            if (game.continued[0] && game.continued[1]) score(table);
        }
    }

    /** One match of gin rummy at a table: the hand in play and the points of each hand so far. */
    static class Game {
        long trid;
        final boolean[] started = new boolean[GAME_PLAYERS], continued = new boolean[GAME_PLAYERS], aborted = new boolean[GAME_PLAYERS];
        final List<List<Card>> hands = new ArrayList<>();
        final List<Card> stock = new ArrayList<>(), discard = new ArrayList<>();
        final List<List<Integer>> points = List.of(new ArrayList<>(), new ArrayList<>());
        List<Card> knockerHand;
        int knocker = -1, meldIndex = -1, limit;
        /** The seat whose turn it is, the passes on the upcard, whether a card was discarded in the hand, the upcard. */
        int turn, passes;
        boolean moved;
        Card upcard;

        /** The knock move's pile letter of a seat: seat 0 holds the south hand. */
        static char side(int seat) { return seat == 0 ? 'S' : 'N'; }

        static int seat(char side) { return side == 'S' ? 0 : 1; }

        /** The protocol's move encoding: each byte shifted by the game number's digits, repeated. */
        byte[] code(byte[] bytes, int sign) {
            byte[] base = String.valueOf(trid).getBytes();
            for (int i = 0; i < bytes.length; i++) bytes[i] += sign * base[i % base.length];
            return bytes;
        }

        int total(int seat) {
            int sum = 0;
            for (int p : points.get(seat)) sum += p;
            return sum;
        }
    }

    private Packet gamePacket(int pid, int tid, int action, String data) {
        return new Packet().s(pid).s(tid).s(action).b(data.length()).raw(data.getBytes());
    }

    private Packet movePacket(Game game, int pid, int tid, String move) {
        byte[] bytes = game.code(move.getBytes(StandardCharsets.ISO_8859_1), 1);
        return new Packet().s(pid).s(tid).i(0).s(bytes.length).raw(bytes);
    }

    private void toPlayers(Table table, int type, Supplier<Packet> maker) {
        for (int seat = 0; seat < GAME_PLAYERS; seat++) if (table.seats[seat] != null) table.seats[seat].send(type, maker.get());
    }

    /** Shuffles and deals a hand: ten cards each, the upcard, and the stock; the dealer (seat 0) moves first. */
    private void deal(Table table) {
        Game game = table.game;
        List<Card> deck = new ArrayList<>();
        for (Card.Suit suit : Card.Suit.values()) for (Card.Rank rank : Card.Rank.values()) deck.add(new Card(suit, rank));
        Collections.shuffle(deck, random);
        game.hands.clear();
        game.hands.add(new ArrayList<>(deck.subList(0, 10)));
        game.hands.add(new ArrayList<>(deck.subList(10, 20)));
        game.discard.clear();
        game.discard.add(deck.get(20));
        game.stock.clear();
        game.stock.addAll(deck.subList(21, 52));
        game.knocker = game.meldIndex = -1;
        game.continued[0] = game.continued[1] = game.moved = false;
        game.turn = game.passes = 0;
        Card upcard = game.upcard = deck.get(20);
        game.limit = table.gameType() == 1 ? 10 : table.gameType() == 2 && upcard.getRank() != Card.Rank.ACE ? upcard.getRank().value : 0;
        int dealer = table.seats[0].pid;
        toPlayers(table, S_GAME, () -> gamePacket(dealer, table.tid, ACTION_START, ""));
        for (int seat = 0; seat < GAME_PLAYERS; seat++)
            table.seats[seat].send(S_DEAL, new Packet().s(DEAL_HAND).s(table.tid).u(Card.toString(game.hands.get(seat))));
        toPlayers(table, S_MOVE, () -> movePacket(game, NO_PLAYER, table.tid, "PC" + upcard));
    }

    /** A move of the player: draw, take the discard, discard, knock (to the stock) or lay off in the show. */
    private void move(Client client, int tid, int time, byte[] encoded) {
        Table table = tables.get(tid);
        Game game = table == null ? null : table.game;
        int seat = table == null ? -1 : table.seatOf(client);
        if (game == null || game.trid == 0 || seat < 0 || seat >= GAME_PLAYERS) return;
        String move = new String(game.code(encoded, -1), StandardCharsets.ISO_8859_1);
        Client opponent = table.seats[1 - seat];
        char from = move.charAt(0), to = move.charAt(1);
        Card card = Card.fromString(move.substring(2, 4));
        List<Card> hand = game.hands.get(seat);
        if (from == 'P') {
            // A draw from the stock: the drawer learns the card, the opponent only that one was drawn. The drawer's
            // echo of the real card is not a move.
            if (!card.isUnknown() || game.stock.isEmpty()) return;
            Card drawn = game.stock.remove(0);
            hand.add(drawn);
            client.send(S_MOVE, movePacket(game, client.pid, tid, "" + from + to + drawn));
            opponent.send(S_MOVE, movePacket(game, client.pid, tid, move));
            return;
        }
        if (from == 'C') {
            game.discard.remove(card);
            hand.add(card);
        } else if (to == 'C') {
            hand.remove(card);
            game.discard.add(card);
            game.turn = 1 - seat;
            game.moved = true;
        } else if (to == 'P') {
            hand.remove(card);
            game.knocker = seat;
            game.knockerHand = new ArrayList<>(hand);
            List<Card> open = new ArrayList<>();
            open.add(card);
            open.addAll(game.hands.get(0));
            open.addAll(game.hands.get(1));
            toPlayers(table, S_DEAL, () -> new Packet().s(DEAL_OPEN).s(tid).u(Card.toString(open)));
            return;
        } else {
            hand.remove(card);
            game.hands.get(Game.seat(to)).add(card);
        }
        opponent.send(S_MOVE, movePacket(game, client.pid, tid, move));
        if (to == 'C' && game.stock.size() == 2) endHand(table, 0, 0);
    }

    /** The knocker's meld choice, which both players learn. */
    private void command(Client client, int pid, int tid, int command, String data) {
        Table table = tables.get(tid);
        if (table == null || table.game == null || command != COMMAND_MELD) return;
        table.game.meldIndex = Integer.parseInt(data.trim());
        toPlayers(table, S_GAME, () -> gamePacket(client.pid, tid, ACTION_MELD, data));
    }

    /**
     * Scores the shown hand once both continued: the knocker wins the difference in deadwood, gin adds its bonus, and
     * a defender with no more deadwood than the knocker undercuts, winning the difference and the undercut bonus.
     */
    private void score(Table table) {
        Game game = table.game;
        List<Card> knocker = game.knockerHand, defender = game.hands.get(1 - game.knocker);
        List<Meld> melds = Meld.findMeldsLimit(Hit.getAllHits(knocker), game.limit, Card.getCardsSum(knocker));
        Meld meld = game.meldIndex >= 0 && game.meldIndex < melds.size() ? melds.get(game.meldIndex) : Meld.selectBestMeld(melds);
        int knockerDeadwood = Card.getCardsSum(knocker) - meld.getScore();
        int defenderDeadwood = Card.getCardsSum(defender) - Meld.findBestMeld(Hit.getAllHits(defender)).getScore();
        if (knockerDeadwood == 0) endHand(table, game.knocker, defenderDeadwood + GIN_BONUS);
        else if (defenderDeadwood <= knockerDeadwood) endHand(table, 1 - game.knocker, knockerDeadwood - defenderDeadwood + UNDERCUT_BONUS);
        else endHand(table, game.knocker, defenderDeadwood - knockerDeadwood);
    }

    /** Records the hand's points and tells both the score, then deals again, or ends the match at the table's points. */
    private void endHand(Table table, int winnerSeat, int points) {
        Game game = table.game;
        for (int seat = 0; seat < GAME_PLAYERS; seat++) game.points.get(seat).add(seat == winnerSeat ? points : 0);
        StringBuilder score = new StringBuilder();
        for (int seat = 0; seat < GAME_PLAYERS; seat++) {
            score.append(seat == 0 ? "" : "|").append(table.seats[seat].user.name);
            for (int p : game.points.get(seat)) score.append(',').append(p);
        }
        // The match's end clears the client's scores and its move encoding, so it comes before the last score
        boolean matchEnd = game.total(winnerSeat) >= table.maxPoints();
        if (matchEnd) toPlayers(table, S_GAME, () -> gamePacket(table.seats[0].pid, table.tid, ACTION_END, ""));
        toPlayers(table, S_STRING_COMMAND, () -> new Packet().b(STRING_SCORE).u(score.toString()));
        if (matchEnd) {
            table.game = null;
            matchEnd(table, table.seats[winnerSeat], REASON_POINTS);
            offerStart(table);
        } else {
            deal(table);
        }
    }

    /** The game at the table is broken off, by the player's doing. */
    private void breakOff(Table table, Client client) {
        table.game = null;
        toPlayers(table, S_GAME, () -> gamePacket(client.pid, table.tid, ACTION_BREAK, ""));
    }

    /**
     * Tells both players who won the match, and why. A ladder table's match counts on the ladder, and a ticket
     * table's cost goes from the loser to the winner.
     */
    private void matchEnd(Table table, Client winner, int reason) {
        Client loser = table.seats[1 - table.seatOf(winner)];
        if (loser != null && table.ladder()) api.recordGame(winner.user, loser.user);
        if (loser != null && table.cost() > 0) {
            api.credit(winner.user, table.cost(), "Match won against " + loser.user.name, "match");
            api.credit(loser.user, -table.cost(), "Match lost against " + winner.user.name, "match");
        }
        toPlayers(table, S_WIN, () -> new Packet().b(WIN_ACTION).s(winner.pid).s(table.tid).s(reason));
    }

    /**
     * The hand in play as the client's GameState.loadGame reads it, for the player at the seat or a watcher:
     * seat:state:-:seat 0's cards:-:seat 1's cards:discard pile:knock limit:open card:-:meld index:upcard. A player
     * sees his own cards, a watcher none, until the knock shows both hands.
     */
    private Packet progress(Table table, int seat) {
        Game game = table.game;
        boolean shown = game.knocker >= 0;
        int state;
        if (seat >= GAME_PLAYERS) state = STATE_WATCH;
        else if (shown) state = seat == game.knocker ? STATE_KNOCK : STATE_DROP;
        else if (seat != game.turn) state = game.moved ? STATE_MOVE_DROP_OP : game.passes == 0 ? STATE_INIT : STATE_STOP;
        else if (game.hands.get(seat).size() > 10) state = STATE_MOVE_DROP;
        else state = game.moved ? STATE_MOVE_TAKE : game.passes < 2 ? STATE_INIT : STATE_INIT_0;
        String[] hands = new String[GAME_PLAYERS];
        for (int i = 0; i < GAME_PLAYERS; i++) {
            List<Card> hand = game.hands.get(i);
            hands[i] = shown || i == seat ? Card.toString(hand) : Card.UNKNOWN.repeat(hand.size());
        }
        // Fields left empty hold a blank, since the client's tokenizer skips empty ones
        String moves = String.join(":", String.valueOf(seat), String.valueOf(state), "-", hands[0], "-", hands[1],
                game.discard.isEmpty() ? " " : Card.toString(game.discard), String.valueOf(game.limit), " ", "-",
                shown && game.meldIndex >= 0 ? String.valueOf(game.meldIndex) : " ", game.upcard.toString());
        return new Packet().b(seat).s(table.tid).b(game.turn).b(0).u(moves);
    }

    /** A client's answer to a lag probe gives its lag, which the whole room learns. */
    private void lag(Client client, int mode, int pid, int tid, long time) {
        if (mode == LAG_RES) {
            broadcast(S_LAG, new Packet().b(LAG_RES).s(client.pid).s(-1).l(System.currentTimeMillis() - time));
        }
    }

    /**
     * A player leaves the room. One whose connection dropped during a game keeps his seat, and his place in the room,
     * for the reconnection window; if he is not back by then, or his opponent has gone as well, he leaves it.
     */
    private void leaveRoom(Client client) {
        if (client.user == null || clients.get(client.pid) != client) return;
        for (Table table : tables.values()) {
            int seat = table.seatOf(client);
            Client other = seat >= 0 && seat < GAME_PLAYERS ? table.seats[1 - seat] : null;
            if (!client.quit && table.game != null && other != null && !other.socket.isClosed()) {
                client.close();
                Thread release = new Thread(() -> {
                    try {
                        Thread.sleep(HOLD_MS);
                    } catch (InterruptedException ignored) {
                    }
                    synchronized (this) {
                        client.quit = true;
                        leaveRoom(client);
                    }
                }, "stand-in held seat");
                release.setDaemon(true);
                release.start();
                return;
            }
        }
        for (Table table : new ArrayList<>(tables.values())) leaveGameTable(client, table);
        clients.remove(client.pid);
        broadcast(S_LEAVE, new Packet().s(client.pid).b(0));
    }

    /**
     * A player who leaves a running game leaves it to the other, who wins the match; an opponent whose seat was held
     * has nobody to come back to, and leaves the room too.
     */
    private void leaveGameTable(Client client, Table table) {
        int seat = table.seatOf(client);
        Client other = seat >= 0 && seat < GAME_PLAYERS ? table.seats[1 - seat] : null;
        boolean otherAway = other != null && other.socket.isClosed();
        if (other != null && table.game != null) {
            breakOff(table, client);
            if (!otherAway) matchEnd(table, other, REASON_LEAVE);
        }
        leaveTable(client, table);
        if (otherAway) {
            other.quit = true;
            leaveRoom(other);
        }
    }
}
