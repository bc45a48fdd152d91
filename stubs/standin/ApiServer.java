// Plain stand-in for the game's web API server (not rebuilt here), for runs and tests on this machine.
// It keeps its users in memory and answers the commands the app's interactors send: one JSON body per request to
// /cgi-bin/api.plx, whose "do" field selects the command, and a JSON answer with a "code" (0 or less is success).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ApiServer {
    public static final int OK = 0, SESSION_EXPIRED = 2, NAME_TAKEN = 26, NAME_EMPTY = 27, BAD_PASSWORD = 28,
            WRONG_PASSWORD = 22, UNKNOWN_USER = 23, UNKNOWN_COMMAND = 1, OLD_VERSION = 75, WRONG_CODE = 31, BAD_REQUEST = 3;
    /** Player status bits, as the app's Player.Flag reads them. */
    public static final long FLAG_VIP = 2, FLAG_MONEY = 8;

    public static class User {
        public final long id;
        public volatile String name;
        public volatile String password;
        public volatile String email, phone, socialKey;
        public volatile boolean guest, banned, emailConfirmed = true, phoneConfirmed, fullyRegistered;
        public volatile String firstName, lastName;
        public volatile long flags;
        public volatile double balance;
        /** The confirmation code last sent to the user's e-mail. */
        public volatile String code;
        /** The bonus's expiry, shown after the next log-in. */
        public volatile String bonus;
        /** The ladder: rating, games and their history (each game: time, opponent, result, ranks before and after). */
        public volatile int rating = 1500, won, lost, drawn, streak, bestStreak, ladderPoints;
        public final List<Map<String, Object>> games = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Ticket purchases need a signature first. */
        public volatile boolean signNeeded;
        public volatile String signature;
        /** The ticket movements, oldest first. */
        public final List<Map<String, Object>> statement = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Messages and challenges waiting for the next log-in. */
        public final List<Map<String, Object>> messages = new ArrayList<>(), challenges = new ArrayList<>();

        User(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, User> usersByName = new ConcurrentHashMap<>();
    private final Map<String, User> usersBySocialKey = new ConcurrentHashMap<>();
    private final Map<String, User> usersBySession = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String gameHost;
    private final int gamePort;
    private volatile boolean shouldSendLogs;
    /** App identifiers too old to log in; they are sent to the store. */
    public final Set<String> refusedApps = ConcurrentHashMap.newKeySet();

    public ApiServer(int port, String gameHost, int gamePort) throws IOException {
        this.gameHost = gameHost;
        this.gamePort = gamePort;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/cgi-bin/api.plx", this::handle);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    /** The user a session issued here belongs to, or null. */
    public User userBySession(String session) { return session == null ? null : usersBySession.get(session); }

    public User user(String name) { return name == null ? null : usersByName.get(name.toLowerCase()); }

    public User register(String name, String password) {
        User user = new User(ids.incrementAndGet(), name);
        user.password = password;
        usersByName.put(name.toLowerCase(), user);
        return user;
    }

    /** A new session for the user, in place of the one it had. */
    public String openSession(User user) {
        String session = UUID.randomUUID().toString();
        usersBySession.values().remove(user);
        usersBySession.put(session, user);
        return session;
    }

    /** The tournaments: their list data and, for the details, participants and bracket. */
    public final List<Map<String, Object>> tournaments = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.time.format.DateTimeFormatter TOURNEY_TIME =
            java.time.format.DateTimeFormatter.ofPattern("MMM dd yyyy h:mma", java.util.Locale.US);

    /** Opens the tournaments, whose games are played in the tournament room at this port. */
    public void openTournaments(int roomPort) {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("America/New_York"));
        String[] eight = {"Ada", "Ben", "Cy", "Di", "Ed", "Flo", "Gus", "Hal"};
        Map<String, Object> cup = tournament(1, "Winter Cup", "S", 1, now.minusHours(1), null, roomPort, eight);
        cup.put("WINNERS", java.util.Arrays.asList(
                java.util.Arrays.asList(match("Ada", "Ben", "Ada"), match("Cy", "Di", "Di"), match("Ed", "Flo", "Ed"), match("Gus", "Hal", null)),
                java.util.Arrays.asList(match("Ada", "Di", null), match("Ed", null, null))));
        Map<String, Object> open = tournament(2, "Spring Open", "P", 2, now.plusHours(2), null, roomPort, new String[]{"Ada", "Ben", "Cy", "Di"});
        open.put("WINNERS", java.util.Arrays.asList(java.util.Arrays.asList(match("Ada", "Ben", null), match("Cy", "Di", null))));
        open.put("LOSERS", new ArrayList<>());
        open.put("FINAL", match(null, null, null));
        Map<String, Object> league = tournament(3, "Autumn League", "F", 4, now.minusDays(30), now.minusDays(29), roomPort, new String[]{"Ada", "Ben", "Cy"});
        Map<String, Object> rivals = new LinkedHashMap<>();
        int[][] results = {{0, 1, 1}, {0, 0, 1}, {0, 0, 0}};
        for (int i = 0; i < 3; i++) {
            Map<String, Object> opponents = new LinkedHashMap<>();
            int score = 0;
            for (int j = 0; j < 3; j++) {
                if (i == j) continue;
                opponents.put(String.valueOf(100 + j), results[i][j]);
                score += results[i][j];
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Score", score);
            row.put("Opponents", opponents);
            rivals.put(String.valueOf(100 + i), row);
        }
        league.put("RIVALS", rivals);
        tournaments.clear();
        tournaments.add(cup);
        tournaments.add(open);
        tournaments.add(league);
    }

    private Map<String, Object> tournament(long id, String name, String status, int pairing, java.time.ZonedDateTime start,
                                           java.time.ZonedDateTime finish, int roomPort, String[] players) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("TourneyID", id);
        t.put("Name", name);
        t.put("MobileName", name);
        t.put("Description", name + ", played to 100 points");
        t.put("TimeControl", "100/30/GIN");
        t.put("Status", status);
        t.put("PairingType", pairing);
        t.put("StartTime", start.format(TOURNEY_TIME));
        t.put("FinishTime", finish == null ? null : finish.format(TOURNEY_TIME));
        t.put("Director", 1L);
        t.put("DirectorName", "Director");
        t.put("EntryFee", 2);
        t.put("ExtraBonus", "0.00");
        t.put("FirstPrizeAmt", "10.00");
        t.put("SecondPrizeAmt", "5.00");
        t.put("Host", gameHost);
        t.put("Port", roomPort);
        List<List<Object>> competitors = new ArrayList<>();
        for (int i = 0; i < players.length; i++) competitors.add(java.util.Arrays.asList(players[i], 1500 + 10 * i, 100L + i));
        t.put("COMPETITORS", competitors);
        return t;
    }

    private static Map<String, Object> match(String first, String second, String winner) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("0", first);
        m.put("1", second);
        m.put("W", winner);
        return m;
    }

    private static final java.util.Set<String> BRACKET_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "COMPETITORS", "WINNERS", "LOSERS", "FINAL", "RIVALS"));

    /** The list, in three groups by status, with the list fields' own names. */
    private Map<String, Object> tourneys() {
        Map<String, Object> answer = result(OK, null);
        for (String group : new String[]{"s", "p", "f"}) answer.put(group, new ArrayList<>());
        for (Map<String, Object> t : tournaments) {
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : t.entrySet()) {
                if (BRACKET_KEYS.contains(e.getKey())) continue;
                String key = e.getKey().equals("TourneyID") ? "tourneyID" : Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                data.put(key, e.getValue());
            }
            @SuppressWarnings("unchecked")
            List<Object> group = (List<Object>) answer.get(String.valueOf(t.get("Status")).toLowerCase().substring(0, 1));
            group.add(data);
        }
        return answer;
    }

    private Map<String, Object> tourney(JsonObject request) {
        for (Map<String, Object> t : tournaments) {
            if (String.valueOf(t.get("TourneyID")).equals(text(request, "id"))) {
                Map<String, Object> general = new LinkedHashMap<>(t);
                Map<String, Object> answer = new LinkedHashMap<>();
                for (String key : BRACKET_KEYS) if (general.containsKey(key)) answer.put(key, general.remove(key));
                answer.put("TOURNEY", general);
                return answer;
            }
        }
        return result(BAD_REQUEST, "No such tournament");
    }

    public void setShouldSendLogs(boolean value) { shouldSendLogs = value; }

    private volatile long outageEnd;

    /** Takes the web API away for a while, as an outage would: requests are dropped unanswered until then. */
    public void outage(long ms) { outageEnd = System.currentTimeMillis() + ms; }

    private void handle(HttpExchange exchange) throws IOException {
        if (System.currentTimeMillis() < outageEnd) {
            exchange.close();
            return;
        }
        Map<String, Object> answer;
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            JsonElement body = type.startsWith("multipart/form-data") ? formFields(in, type) : JsonParser.parseReader(in);
            answer = command(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
        } catch (RuntimeException e) {
            answer = result(UNKNOWN_COMMAND, "Bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The fields of a multipart form, files as their text. */
    private static JsonObject formFields(InputStreamReader in, String contentType) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = in.read(buffer)) > 0; ) text.append(buffer, 0, n);
        String boundary = "--" + contentType.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        JsonObject fields = new JsonObject();
        for (String part : text.toString().split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.addProperty(name.group(1), value);
        }
        return fields;
    }

    private Map<String, Object> command(JsonObject request) {
        String command = text(request, "do");
        if (command == null) return result(UNKNOWN_COMMAND, "No command");
        switch (command) {
            case "login": return login(request);
            case "reg": return registration(request);
            case "setphone": return setPhone(request);
            case "is_name_available": return nameAvailable(text(request, "name"));
            case "send_code": return sendCode(request);
            case "confirm": return confirm(request);
            case "change_login": return changeLogin(request);
            case "full_signup": return fullSignUp(request);
            case "topics": return topics(request);
            case "tourneys": return tourneys();
            case "tourney": return tourney(request);
            case "get_ladder_rank2": return ladderRank(request);
            case "standings": return standings(request);
            case "ladder": return ladderHall();
            case "ladder_player": return ladderPlayer(request);
            case "ladder_points": return ladderPoints(request);
            case "graphical_report": return graphicalReport(request);
            case "search_player": return searchPlayer(request);
            case "change_name": return changeName(request);
            case "change_password": return changePassword(request);
            case "statement": return statement(request);
            case "signature": return signature(request);
            case "replies": return replies(request);
            case "post": return post(request);
            case "contact_us": return contactUs(request);
            case "get_mode": {
                Map<String, Object> answer = result(OK, null);
                answer.put("code", "0");
                answer.put("mode", "full");
                answer.put("game_id", text(request, "game_id"));
                return answer;
            }
            case "game_config": {
                Map<String, Object> answer = result(OK, null);
                answer.put("should_send_logs", shouldSendLogs ? "1" : "0");
                return answer;
            }
            default: return result(UNKNOWN_COMMAND, "Unknown command " + command);
        }
    }

    private Map<String, Object> login(JsonObject request) {
        if (refusedApps.contains(String.valueOf(text(request, "app")))) {
            Map<String, Object> answer = result(OLD_VERSION, "Please update the app");
            answer.put("google_play", "market://details?id=com.lirina.ginrummy");
            return answer;
        }
        String name = text(request, "usr"), password = text(request, "password");
        User user;
        if (password != null) {
            user = user(name);
            if (user == null || user.guest) return result(UNKNOWN_USER, "Unknown user");
            if (!password.equals(user.password)) return result(WRONG_PASSWORD, "Wrong password");
        } else if (text(request, "sid") != null) {
            user = userBySession(text(request, "sid"));
            if (user == null || !user.name.equalsIgnoreCase(name)) return result(SESSION_EXPIRED, "Session expired");
        } else if (text(request, "googletokenid") != null) {
            // A new Google account gets a starred name, which the app asks the player to change.
            String token = text(request, "googletokenid");
            user = socialUser("google:" + token, "*" + token.replaceAll("^.*:|@.*$", ""), false);
        } else if (text(request, "firebasetoken") != null && text(request, "uuid") != null) {
            user = socialUser("guest:" + text(request, "uuid"), null, true);
        } else {
            return result(UNKNOWN_USER, "This sign-in is not offered");
        }
        Map<String, Object> answer = result(OK, null);
        answer.put("session", openSession(user));
        answer.put("usr", user.name);
        answer.put("userId", String.valueOf(user.id));
        answer.put("status", user.flags);
        answer.put("acctValue", String.format(java.util.Locale.US, "%.2f", user.balance));
        answer.put("isGuestPlayer", user.guest ? 1 : 0);
        answer.put("signNeeded", user.signNeeded ? 1 : 0);
        answer.put("advLevel", 0);
        // tries -1 tells a full registration; otherwise the e-mail or the phone must be confirmed
        answer.put("tries", user.fullyRegistered ? -1 : 0);
        answer.put("mailVerified", user.emailConfirmed && !user.guest ? "1" : "0");
        answer.put("phoneVerified", user.phoneConfirmed ? "1" : "0");
        if (user.banned) answer.put("stop", "1");
        if (user.bonus != null) answer.put("bonus", user.bonus);
        if (!user.messages.isEmpty() || !user.challenges.isEmpty()) {
            Map<String, Object> pager = new LinkedHashMap<>();
            pager.put("messages", new ArrayList<>(user.messages));
            pager.put("challenges", new ArrayList<>(user.challenges));
            answer.put("pager", pager);
            user.messages.clear();
            user.challenges.clear();
        }
        answer.put("host", gameHost);
        answer.put("port", String.valueOf(gamePort));
        return answer;
    }

    private synchronized User socialUser(String key, String name, boolean guest) {
        User user = usersBySocialKey.get(key);
        if (user == null) {
            long id = ids.incrementAndGet();
            user = new User(id, guest ? "Guest" + id : uniqueName(name));
            user.guest = guest;
            user.socialKey = key;
            if (!guest) user.email = key.replaceAll("^.*:", "");
            usersBySocialKey.put(key, user);
            usersByName.put(user.name.toLowerCase(), user);
        }
        return user;
    }

    private String uniqueName(String name) {
        String unique = name;
        for (int i = 2; usersByName.containsKey(unique.toLowerCase()); i++) unique = name + i;
        return unique;
    }

    private synchronized Map<String, Object> registration(JsonObject request) {
        String name = text(request, "newusr"), password = text(request, "password");
        Map<String, Object> check = nameAvailable(name);
        if ((int) check.get("code") > 0) return check;
        if (password == null || password.length() < 4) return result(BAD_PASSWORD, "The password needs 4 characters or more");
        User user = register(name, password);
        user.email = text(request, "email");
        // An e-mail is confirmed with a code; a phone is confirmed by its set-phone step
        user.emailConfirmed = false;
        String session = UUID.randomUUID().toString();
        usersBySession.put(session, user);
        Map<String, Object> answer = result(OK, null);
        answer.put("session", session);
        answer.put("usr", user.name);
        return answer;
    }

    private Map<String, Object> setPhone(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        user.phone = text(request, "phone");
        user.phoneConfirmed = true;
        return result(OK, null);
    }

    /** "Sends" a confirmation code to the user's e-mail: the stand-in prints it, as a mail would carry it. */
    private Map<String, Object> sendCode(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        user.code = String.format(java.util.Locale.US, "%04d", new java.util.Random().nextInt(10000));
        System.out.println("[stand-in mail] to " + user.email + ": your confirmation code is " + user.code);
        Map<String, Object> answer = result(OK, null);
        answer.put("desct", "The code was sent to " + user.email);
        return answer;
    }

    private Map<String, Object> confirm(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        if (user.code == null || !user.code.equals(text(request, "token"))) return result(WRONG_CODE, "Wrong code");
        user.emailConfirmed = true;
        user.code = null;
        return result(OK, null);
    }

    private synchronized Map<String, Object> changeLogin(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        String newLogin = text(request, "newLogin");
        if (newLogin == null || newLogin.startsWith("*")) return result(NAME_EMPTY, "The name is not valid");
        Map<String, Object> check = nameAvailable(newLogin);
        if ((int) check.get("code") > 0) return check;
        usersByName.remove(user.name.toLowerCase());
        user.name = newLogin.trim();
        usersByName.put(user.name.toLowerCase(), user);
        return result(OK, null);
    }

    /** A full registration makes the player a VIP, who may buy tickets. */
    private Map<String, Object> fullSignUp(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        String first = text(request, "firstname"), last = text(request, "lastname"), email = text(request, "email");
        if (first == null || first.isEmpty() || last == null || last.isEmpty() || email == null || !email.contains("@")) {
            return result(BAD_REQUEST, "Please fill in your name and e-mail");
        }
        user.firstName = first;
        user.lastName = last;
        user.email = email;
        user.fullyRegistered = true;
        user.flags |= FLAG_VIP;
        return result(OK, null);
    }

    /** Messages sent to the support, in the order they came. */
    public final List<Map<String, String>> contactMessages = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Map<String, Object> contactUs(JsonObject request) {
        String comments = text(request, "yourComments");
        if (comments == null || comments.trim().isEmpty()) return result(BAD_REQUEST, "The message is empty");
        Map<String, String> message = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : request.entrySet()) message.put(field.getKey(), field.getValue().getAsString());
        contactMessages.add(message);
        return result(OK, null);
    }

    /** Rated games so far, newest last, for the ladder hall's news. */
    private final List<String> news = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Players who have been first on the ladder, with the day they got there. */
    private final Map<Long, String> formerNumberOnes = new ConcurrentHashMap<>();

    /** A finished match: ratings move by 16 points, the ladder counts the game for both players. */
    public synchronized void recordGame(User winner, User loser) {
        Map<Long, Integer> before = ranks();
        winner.rating += 16;
        loser.rating -= 16;
        winner.won++;
        loser.lost++;
        winner.streak++;
        winner.bestStreak = Math.max(winner.bestStreak, winner.streak);
        loser.streak = 0;
        winner.ladderPoints += 10;
        Map<Long, Integer> after = ranks();
        String time = java.time.LocalDateTime.now().withNano(0).toString();
        for (User[] pair : new User[][]{{winner, loser}, {loser, winner}}) {
            Map<String, Object> game = new LinkedHashMap<>();
            game.put("time", time);
            game.put("opponent", pair[1]);
            game.put("won", pair[0] == winner);
            game.put("rankBefore", before.get(pair[0].id));
            game.put("rankAfter", after.get(pair[0].id));
            game.put("oppRankBefore", before.get(pair[1].id));
            game.put("oppRankAfter", after.get(pair[1].id));
            pair[0].games.add(game);
        }
        news.add(winner.name + " won a ladder game against " + loser.name);
        User first = ladderUsers().get(0);
        formerNumberOnes.putIfAbsent(first.id, time.substring(0, 10));
    }

    /** Users with at least one game, best rating first. */
    private List<User> ladderUsers() {
        List<User> list = new ArrayList<>();
        for (User u : usersByName.values()) if (u.won + u.lost + u.drawn > 0) list.add(u);
        list.sort((a, b) -> a.rating != b.rating ? Integer.compare(b.rating, a.rating) : a.name.compareToIgnoreCase(b.name));
        return list;
    }

    private Map<Long, Integer> ranks() {
        Map<Long, Integer> ranks = new HashMap<>();
        List<User> list = ladderUsers();
        for (int i = 0; i < list.size(); i++) ranks.put(list.get(i).id, i + 1);
        return ranks;
    }

    private User userById(String id) {
        for (User u : usersByName.values()) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    private Map<String, Object> ladderRank(JsonObject request) {
        Map<Long, Integer> ranks = ranks();
        Map<String, Object> answer = result(OK, null);
        int i = 1;
        for (String key : new String[]{"player_name1", "player_name2"}) {
            User u = user(text(request, key));
            Integer rank = u == null ? null : ranks.get(u.id);
            answer.put("rank" + i++, rank == null ? "-" : String.valueOf(rank));
        }
        answer.put("game_id", text(request, "game_id"));
        return answer;
    }

    /** One standings category: its rows in the category's own columns, up to the depth asked for. */
    private Map<String, Object> standings(JsonObject request) {
        int type = Integer.parseInt(text(request, "type")), depth = Integer.parseInt(text(request, "rank"));
        List<User> users = ladderUsers();
        java.util.Comparator<User> order;
        switch (type) {
            case 2: order = (a, b) -> Integer.compare(b.won, a.won); break;
            case 3: order = (a, b) -> Double.compare(winPercent(b), winPercent(a)); break;
            case 4: case 5: case 6: order = (a, b) -> Integer.compare(games(b), games(a)); break;
            case 8: order = (a, b) -> Integer.compare(b.ladderPoints, a.ladderPoints); break;
            default: order = null;
        }
        if (order != null) users.sort(order);
        if (type == 7) {
            users.clear();
            for (Long id : formerNumberOnes.keySet()) users.add(userById(String.valueOf(id)));
        }
        if (type == 8) users = users.subList(0, Math.min(3, users.size()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < Math.min(depth, users.size()); i++) {
            User u = users.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Avatar", "");
            row.put("GameID", text(request, "game_id"));
            row.put("UserID", String.valueOf(u.id));
            row.put("Name", u.name);
            row.put("Idle", 0);
            row.put("Rank", i + 1);
            row.put("Spot", i + 1);
            row.put("NGames", games(u));
            row.put("NWon", u.won);
            row.put("WinPC", String.format(java.util.Locale.US, "%.1f", winPercent(u)));
            row.put("BestStreak", u.bestStreak);
            row.put("NTrnGames", 0);
            row.put("NTrnGamesWon", 0);
            row.put("NTourneys", 0);
            row.put("NTourneysWon", 0);
            row.put("ReportTime", formerNumberOnes.getOrDefault(u.id, ""));
            row.put("PrizeTime", java.time.LocalDate.now().withDayOfMonth(1).toString());
            rows.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("server_time", java.time.LocalDateTime.now().withNano(0).toString());
        answer.put("game", "ginrummy");
        answer.put("forum", "");
        answer.put("rank", depth);
        answer.put("UserID", "");
        answer.put("data", rows);
        answer.put("rank_select", String.valueOf(depth));
        answer.put("total", users.size());
        answer.put("choice", String.valueOf(type));
        answer.put("GameName", "Gin Rummy");
        answer.put("PageName", "Standings");
        return answer;
    }

    private static int games(User u) { return u.won + u.lost + u.drawn; }

    private static double winPercent(User u) { return games(u) == 0 ? 0 : 100.0 * u.won / games(u); }

    private Map<String, Object> ladderHall() {
        List<User> users = ladderUsers();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("forum", "");
        answer.put("game", "ginrummy");
        answer.put("GameName", "Gin Rummy");
        answer.put("gameid", "3");
        answer.put("menu_Ladder", 1);
        answer.put("NextMonth", java.time.LocalDate.now().withDayOfMonth(1).plusMonths(1).toString());
        List<Map<String, Object>> newsRows = new ArrayList<>();
        for (int i = news.size() - 1; i >= 0; i--) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("GameId", 3);
            row.put("News", news.get(i));
            row.put("NewsType", 1);
            row.put("NewsID", String.valueOf(i + 1));
            row.put("NewsTime", "");
            newsRows.add(row);
        }
        answer.put("news", newsRows);
        answer.put("server_time", java.time.LocalDateTime.now().withNano(0).toString());
        answer.put("total_players", users.size());
        answer.put("tourneys", ladderTourneys());
        for (int part = 0; part < 2; part++) {
            List<Map<String, Object>> top = new ArrayList<>();
            for (int i = part * 10; i < Math.min(users.size(), part * 10 + 10); i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Avatar", "");
                row.put("gid", "3");
                row.put("In20", 1);
                row.put("Rank", i + 1);
                row.put("UserID", String.valueOf(users.get(i).id));
                row.put("Usr", users.get(i).name);
                top.add(row);
            }
            answer.put(part == 0 ? "top1_10" : "top11_20", top);
        }
        return answer;
    }

    /** The tournaments the ladder hall lists; the tournament list adds its own. */
    protected List<Map<String, Object>> ladderTourneys() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : tournaments) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : new String[]{"Name", "Description", "Director", "DirectorName", "EntryFee", "ExtraBonus",
                    "FirstPrizeAmt", "SecondPrizeAmt", "StartTime", "FinishTime", "Status", "TimeControl", "TourneyID"}) {
                row.put(key, t.get(key));
            }
            row.put("PairingType", String.valueOf(t.get("PairingType")));
            list.add(row);
        }
        return list;
    }

    private Map<String, Object> ladderPlayer(JsonObject request) {
        User u = userById(text(request, "uid"));
        if (u == null) return result(BAD_REQUEST, "No such player");
        Integer rank = ranks().get(u.id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Name", u.name);
        answer.put("UserID", String.valueOf(u.id));
        answer.put("Rank", rank);
        answer.put("BestRank", rank);
        answer.put("NGames", games(u));
        answer.put("NWon", u.won);
        answer.put("WinPercent", winPercent(u));
        answer.put("Streak", u.streak);
        answer.put("BestStreak", u.bestStreak);
        answer.put("LPoints", u.ladderPoints);
        answer.put("Ccode", "");
        answer.put("LadderPlayer", rank == null ? 0 : 1);
        List<Map<String, Object>> week = new ArrayList<>();
        for (Map<String, Object> game : u.games) {
            Map<String, Object> row = new LinkedHashMap<>();
            User opponent = (User) game.get("opponent");
            row.put("ReportTime", game.get("time"));
            row.put("Opponent", opponent.name);
            row.put("MyResult", (Boolean) game.get("won") ? "W" : "L");
            row.put("MyRank", String.valueOf(game.get("rankAfter")));
            row.put("TheirRank", String.valueOf(game.get("oppRankAfter")));
            row.put("OppID", String.valueOf(opponent.id));
            week.add(row);
        }
        answer.put("weekgames", week);
        return answer;
    }

    private Map<String, Object> ladderPoints(JsonObject request) {
        User u = userById(text(request, "uid"));
        if (u == null) return result(BAD_REQUEST, "No such player");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Usr", u.name);
        answer.put("points", String.valueOf(u.ladderPoints));
        List<Map<String, Object>> rows = new ArrayList<>();
        int points = 0;
        for (Map<String, Object> game : u.games) {
            boolean won = (Boolean) game.get("won");
            points += won ? 10 : 0;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("TransTime", game.get("time"));
            row.put("Event", (won ? "Won against " : "Lost to ") + ((User) game.get("opponent")).name);
            row.put("Fee", "0");
            row.put("PointsStamp", points);
            row.put("Points", won ? 10 : 0);
            row.put("TourneyID", "");
            row.put("Type", "match");
            rows.add(row);
        }
        answer.put("statement", rows);
        return answer;
    }

    /** The user's games between the two dates, with both players' ranks before and after. */
    private Map<String, Object> graphicalReport(JsonObject request) {
        User u = userById(text(request, "uid"));
        if (u == null) return result(BAD_REQUEST, "No such player");
        String from = String.format("%04d-%02d-%02d", Integer.parseInt(text(request, "yyf")), Integer.parseInt(text(request, "mmf")), Integer.parseInt(text(request, "ddf")));
        String to = String.format("%04d-%02d-%02dT99", Integer.parseInt(text(request, "yyt")), Integer.parseInt(text(request, "mmt")), Integer.parseInt(text(request, "ddt")));
        List<Map<String, Object>> table = new ArrayList<>();
        for (Map<String, Object> game : u.games) {
            String time = (String) game.get("time");
            if (time.compareTo(from) < 0 || time.compareTo(to) > 0) continue;
            User opponent = (User) game.get("opponent");
            boolean won = (Boolean) game.get("won");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("date", time.substring(0, 10));
            row.put("event_type", "Ladder game");
            row.put("event", "match");
            row.put("players", java.util.Arrays.asList(
                    reportPlayer(u, won, game.get("rankBefore"), game.get("rankAfter")),
                    reportPlayer(opponent, !won, game.get("oppRankBefore"), game.get("oppRankAfter"))));
            table.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("table", table);
        return answer;
    }

    private static Map<String, Object> reportPlayer(User u, boolean winner, Object before, Object after) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", String.valueOf(u.id));
        p.put("isWinner", winner ? 1 : 0);
        p.put("posStart", before == null ? "> 999" : String.valueOf(before));
        p.put("posFinish", after == null ? "> 999" : String.valueOf(after));
        p.put("name", u.name);
        return p;
    }

    private Map<String, Object> searchPlayer(JsonObject request) {
        String name = String.valueOf(text(request, "name")).toLowerCase();
        List<Map<String, Object>> players = new ArrayList<>();
        for (User u : usersByName.values()) {
            if (!u.guest && u.name.toLowerCase().contains(name)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("GameID", "3");
                row.put("UserID", String.valueOf(u.id));
                row.put("Usr", u.name);
                players.add(row);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Players", players);
        return answer;
    }

    /** A ticket movement on the user's account: the balance moves by the amount, and the statement shows it. */
    public synchronized void credit(User user, double amount, String title, String type) {
        user.balance += amount;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(user.statement.size() + 1));
        row.put("title", title);
        row.put("subtitle", java.time.LocalDate.now().toString());
        row.put("amount", String.format(java.util.Locale.US, "%+.2f", amount));
        row.put("balance", String.format(java.util.Locale.US, "%.2f", user.balance));
        row.put("type", type);
        user.statement.add(row);
    }

    private Map<String, Object> changeName(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        user.firstName = text(request, "firstname");
        user.lastName = text(request, "lastname");
        return result(OK, null);
    }

    private Map<String, Object> changePassword(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        if (user.password == null || !user.password.equals(text(request, "oldPassword"))) return result(WRONG_PASSWORD, "The current password is wrong");
        String password = text(request, "newPassword");
        if (password == null || password.length() < 4) return result(BAD_PASSWORD, "The password needs 4 characters or more");
        user.password = password;
        return result(OK, null);
    }

    private Map<String, Object> statement(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        Map<String, Object> answer = result(OK, null);
        answer.put("acctValue", String.format(java.util.Locale.US, "%.2f", user.balance));
        answer.put("statement", new ArrayList<>(user.statement));
        return answer;
    }

    private Map<String, Object> signature(JsonObject request) {
        User user = sessionUser(request);
        if (user == null) return result(SESSION_EXPIRED, "Session expired");
        String signature = text(request, "signature");
        if (signature == null || signature.trim().isEmpty()) return result(BAD_REQUEST, "The signature is empty");
        user.signature = signature.trim();
        user.signNeeded = false;
        return result(OK, null);
    }

    /** The forum's topics, each with its posts (the first post opens the topic). */
    private final List<Map<String, Object>> threads = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final AtomicLong postIds = new AtomicLong();

    private Map<String, Object> topics(JsonObject request) {
        User user = sessionUser(request);
        Map<String, Object> answer = result(OK, null);
        answer.put("name", "Gin Rummy forum");
        answer.put("cantpost", user == null || user.guest ? "1" : "0");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> thread : threads) list.add(threadHeader(thread));
        answer.put("threads", list);
        return answer;
    }

    private Map<String, Object> replies(JsonObject request) {
        Map<String, Object> thread = thread(text(request, "thread"));
        if (thread == null) return result(BAD_REQUEST, "No such topic");
        User user = sessionUser(request);
        Map<String, Object> answer = result(OK, null);
        answer.put("thread", threadHeader(thread));
        answer.put("name", thread.get("Subject"));
        answer.put("cantpost", user == null || user.guest ? "1" : "0");
        answer.put("posts", thread.get("posts"));
        return answer;
    }

    /** A post answers the topic it names, or opens a new topic under its subject. Empty posts are refused. */
    private synchronized Map<String, Object> post(JsonObject request) {
        User user = sessionUser(request);
        if (user == null || user.guest) return result(SESSION_EXPIRED, "Please log in to post");
        String message = text(request, "message"), threadId = text(request, "thread"), subject = text(request, "Subject");
        if (message == null || message.trim().isEmpty()) return result(BAD_REQUEST, "The message is empty");
        Map<String, Object> thread;
        if (threadId == null) {
            if (subject == null || subject.trim().isEmpty()) return result(BAD_REQUEST, "The subject is empty");
            thread = new LinkedHashMap<>();
            thread.put("ThreadID", String.valueOf(postIds.incrementAndGet()));
            thread.put("Subject", subject.trim());
            thread.put("Poster", user.name);
            thread.put("posts", new java.util.concurrent.CopyOnWriteArrayList<Map<String, Object>>());
            threads.add(thread);
        } else {
            thread = thread(threadId);
            if (thread == null) return result(BAD_REQUEST, "No such topic");
        }
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("PostID", String.valueOf(postIds.incrementAndGet()));
        post.put("ThreadID", thread.get("ThreadID"));
        post.put("Subject", thread.get("Subject"));
        post.put("PostTime", java.time.LocalDateTime.now().withNano(0).toString());
        post.put("Message", message.trim());
        post.put("Poster", user.name);
        post.put("UserID", String.valueOf(user.id));
        post.put("State", "0");
        post.put("Opened", "1");
        post.put("Priority", "0");
        post.put("MODERATOR", "0");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> posts = (List<Map<String, Object>>) thread.get("posts");
        posts.add(post);
        return result(OK, null);
    }

    private Map<String, Object> thread(String id) {
        for (Map<String, Object> thread : threads) if (thread.get("ThreadID").equals(id)) return thread;
        return null;
    }

    private static Map<String, Object> threadHeader(Map<String, Object> thread) {
        Map<String, Object> header = new LinkedHashMap<>(thread);
        List<?> posts = (List<?>) header.remove("posts");
        header.put("Replies", String.valueOf(Math.max(0, posts.size() - 1)));
        return header;
    }

    private User sessionUser(JsonObject request) {
        User user = userBySession(text(request, "sid"));
        return user != null && user.name.equalsIgnoreCase(String.valueOf(text(request, "usr"))) ? user : null;
    }

    private Map<String, Object> nameAvailable(String name) {
        if (name == null || name.trim().isEmpty()) return result(NAME_EMPTY, "The name is empty");
        if (user(name.trim()) != null) return result(NAME_TAKEN, "The name " + name + " is taken");
        return result(OK, "The name is free");
    }

    private static Map<String, Object> result(int code, String descr) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        if (descr != null) answer.put("descr", descr);
        return answer;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
