// Starts the stand-in servers (plain replacements of the game's servers, for runs on this machine) on the ports
// that the system properties standin.apiPort and standin.gamePort give; the app's settings point at the defaults.
package standin;

public final class StandIn {
    public static final int API_PORT = Integer.getInteger("standin.apiPort", 18080);
    public static final int GAME_PORT = Integer.getInteger("standin.gamePort", 18081);
    public static final int TOURNAMENT_PORT = Integer.getInteger("standin.tournamentPort", 18082);
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");

    private StandIn() {}

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(API_PORT, HOST, GAME_PORT);
        api.start();
        GameServer game = new GameServer(api, GAME_PORT);
        game.start();
        GameServer tournamentRoom = new GameServer(api, TOURNAMENT_PORT);
        tournamentRoom.start();
        api.openTournaments(tournamentRoom.getPort());
        System.out.println("Stand-in API server on " + HOST + ":" + api.getPort());
        System.out.println("Stand-in game server on " + HOST + ":" + game.getPort() + ", tournament room on port " + tournamentRoom.getPort());
        Thread.currentThread().join();
    }
}
