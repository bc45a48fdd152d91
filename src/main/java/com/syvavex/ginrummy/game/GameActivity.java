/*
 * Runs the gin rummy table screen: it binds a TCP-backed table and its GameState to the board,
 * clock, status line and score views, and turns button, menu and dialog actions into play, invite
 * and table commands sent through SendMessageHelper. onResume fetches the current table from
 * DataProvider and registers this activity and the GameBoard as listeners, and onPause removes the
 * same set, so the two lists must be kept in step. Table and game events refresh button visibility
 * and the score table. GameBoard callbacks switch the layout between the card-showing arrangement
 * and the play arrangement, and drive a dialog for picking one of several meld combinations before
 * knocking.
 */
package com.syvavex.ginrummy.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.ads.AdManager;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.data.network.PlayCommand;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.network.TableOpMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity;
import com.syvavex.base.mainhall.setting.PreferencesActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.Sharing;
import com.syvavex.ginrummy.GinrummyApplication;
import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.GameState;
import com.syvavex.ginrummy.game.model.Meld;
import com.syvavex.ginrummy.mainhall.CreateTableActivity;
import com.syvavex.ginrummy.model.Table;
import com.lirina.ginrummy.R;
import com.lirina.ginrummy.databinding.GameBinding;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the board (card show, GL initialization, several melds) and to the table, and
 * registers itself as a game-state listener in onResume.
 */
public class GameActivity extends BaseGameActivity implements GameBoard.OnCardsShowListener, GameBoard.OnInitializedListener, BaseTable.OnTableChangedListener, GameBoard.OnSeveralMeldsListener {
    /**
     * Item ids passed to menu.addButton in onCreateMenu and matched again in onMenuItemClick.
     */
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_PREFERENCES = 3;
    public static final int MENU_HELP = 4;
    public static final int MENU_RESIGN = 5;
    public static final int MENU_ABORT = 6;
    public static final int MENU_RECONNECT = 7;
    public static final int MENU_CLOSE = 8;
    public static final int MENU_SOUND = 9;
    public static final int MENU_INVITE_FRIENDS = 10;

    /**
     * Throttle state for onInviteEveryoneButtonClick, in whole seconds since the epoch. Being
     * static, it is shared by every instance of this activity and survives the activity being
     * recreated.
     */
    private static double inviteLastUse;
    private static int inviteUseCount;

    /**
     * Field initializers run once the superclass constructor has finished, so getConnectManager()
     * is available here; dataProvider and sendMessageHelper are derived from this client in
     * declaration order.
     */
    private TCPClient client = getConnectManager().getTcpClient();
    private DataProvider dataProvider = client.getDataProvider();
    private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(client);

    private GameBinding binding = null;

    /**
     * Meld-choice dialog state: filled by onSeveralMelds, then read by onNextButtonClick and
     * onMeldSelectedButtonClick. meldIndex always points into melds while the dialog is shown.
     */
    private List<Meld> melds = new ArrayList<>();
    private Card knockCard = new Card();
    private int myCardsSum = 0;
    private int meldIndex = 0;

    @Override
    protected Table getTable() {
        return (Table) table;
    }

    @Override
    public GameState getState() {
        return (GameState) state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window lay out beyond the system decor bounds, so the layout code below
        // positions views against the full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        binding = GameBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // link subviews
        binding.statusLine.initView();
        // Each subview's initView runs before its setters (text colour, size, listener) are used
        // below.
        binding.clock.initView();
        binding.reconnectionDialog.initView();
        binding.scoreTable.initView();

        binding.statusLine.setTextColor(0xFFF2DA28);

        // initialize UI
        if (UIDimensions.screenSize == UIDimensions.ScreenSize.NORMAL || UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
            binding.statusLine.setTextSize(StatusLine.DEFAULT_TEXT_SIZE);
        } else {
            binding.statusLine.setTextSize(16);
        }

        binding.statusLine.setOnStatusLineButtonClickListener(new StatusLine.OnStatusLineClickDefaultListener() {
            @Override
            public void onStartClicked() {
                Log.i("Start button clicked");

                binding.statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
                // The status line shows "please wait" until the server's answer changes the game
                // state.
                sendMessageHelper.sendPlay(PlayCommand.START, dataProvider.getCurrentPlayer().getPid(), table.getTid());
            }

            @Override
            public void onNewGameClicked() {
                Log.i("New game button clicked");

                sendMessageHelper.sendPlay(PlayCommand.RESTART, dataProvider.getCurrentPlayer().getPid(), table.getTid());
                binding.statusLine.displayMessage(R.string.PLAY_NO_START);
            }

            @Override
            public void onContinueClicked() {
                Log.i("Continue button clicked");

                binding.statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
                // Continue only confirms the card show locally through GameState; no play command
                // is sent from here.
                getState().confirmShow();
            }

            @Override
            public void onPassClicked() {
                Log.i("Pass button clicked");

                binding.statusLine.displayMessage(R.string.WAIT);
                // Sends SKIP to the server first and then lets GameState update its own pass
                // handling.
                sendMessageHelper.sendPlay(PlayCommand.SKIP, dataProvider.getCurrentPlayer().getPid(), table.getTid());

                getState().passClicked();
            }

            @Override
            public void onInviteClicked() {
                onInviteButtonClick(null);
            }

            @Override
            public void onCancelClicked() {
                Log.i("Cancel button clicked");

                getState().undoKnock();
            }

            @Override
            public void onKnockClicked() {
                Log.i("Knock button clicked");

                // When the pile reports containing a default-constructed Card, the knock is
                // ignored without any message.
                if (getState().getMyPile().containsCard(new Card()))
                    return;

                // checkMelds does the knock validation; this handler only reports a failure,
                // showing the knock point limit taken from getScoreToKnock().
                boolean isMeldsValid = getState().checkMelds();
                if (!isMeldsValid) {
                    MessageBox.show(R.string.error, String.format("Knocking requres maximum %d Points", getState().getScoreToKnock()));
                }
            }
        });

        // bringChildToFront moves a view to the end of the child order, so after both calls the
        // ban button sits above the clock, and both sit above the other views in the column.
        binding.rightColumn.bringChildToFront(binding.clock);
        binding.rightColumn.bringChildToFront(binding.banButton);
    }

    @Override
    protected void onResume() {
        super.onResume();

        binding.screen.setVisibility(View.VISIBLE);

        // get table from DataProvider
        table = (Table) dataProvider.getMyTable();
        // With no table, the user goes back to the main hall when still connected (CLEAR_TOP with
        // SINGLE_TOP reuses an existing hall instance), and to the login screen otherwise.
        if (table == null) {
            if (client.isConnected()) {
                Intent intent = new Intent(this, MainHallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                switchToLoginScreen();
            }
        } else {
            // setting up subviews
            table.addOnTableChangedListener(this);
            state = (GameState) table.getGameState();
            binding.statusLine.setState(state);
            binding.clock.setState(table, state);
            binding.reconnectionDialog.setState(state);
            binding.miniChatView.setDataSource(table);

            binding.gameBoard.setState(getState());
            getState().addOnPositionListener(binding.gameBoard);
            getState().addOnGameStateChangedListener(binding.gameBoard);
            getState().addOnScoreChangeListener(binding.gameBoard);
            getState().addOnGameStateChangedListener(this);

            refreshTableDescription();
            refreshGameRules();
            refreshTickets();
            refreshBanButtonVisibility();
            refreshInviteButtonVisibility();
            refreshInfoBarButtonsVisibility();
            reloadScoreTable();

            binding.gameBoard.setOnCardsShowListener(this);
            binding.gameBoard.setOnSeveralMeldsListener(this);

            // simulate initialization events if openGl view already initialized
            if (binding.gameBoard.isInitialized()) {
                onOpenglFinishedInitialization();
            } else {
                binding.gameBoard.setOnInitializedListener(this);
            }

            SoundEngine.getInstance().setGameTableVisible(true);

            // show adView
            if (!state.imWatching()) {
                AdManager.getAdMobService().showVideo(this);
            }
        }

        // Runs in both branches, so the board's resume always matches the onPause call below.
        binding.gameBoard.onResume();
    }

    @Override
    protected View getLayoutRootElement() {
        return binding.rootElement;
    }

    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();

        menu.addButton(MENU_OPTIONS, com.syvavex.base.R.string.menu_options, com.syvavex.base.R.drawable.ic_menu_manage);
        menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
        menu.addButton(MENU_HELP, R.string.menu_help, R.drawable.ic_menu_help);
        menu.addButton(MENU_RESIGN, R.string.MB_RESIGN, R.drawable.resign);
        menu.addButton(MENU_ABORT, com.syvavex.base.R.string.MB_ABORT, R.drawable.abort);
        menu.addButton(MENU_RECONNECT, R.string.menu_reconnect, com.syvavex.base.R.drawable.ic_menu_refresh);
        menu.addButton(MENU_CLOSE, com.syvavex.base.R.string.menu_close_table, com.syvavex.base.R.drawable.ic_menu_home);
        menu.addButton(MENU_INVITE_FRIENDS, com.syvavex.base.R.string.invite_facebook_friends, com.syvavex.base.R.drawable.fb_invite);

        boolean playSounds = SoundEngine.getInstance().isMusicOn();
        menu.addButton(MENU_SOUND, com.syvavex.base.R.string.MB_SOUND, playSounds ? com.syvavex.base.R.drawable.img_sound_on : com.syvavex.base.R.drawable.img_sound_off);
    }

    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();

        // Table options can be edited only by a player, and only while a seat is still free; abort
        // is hidden from watchers.
        menu.setVisibility(MENU_OPTIONS, state.imPlaying() && !table.isAllPlaying());
        menu.setVisibility(MENU_ABORT, !state.imWatching());
    }

    @Override
    public void onMenuItemClick(int itemId) {
        switch (itemId) {

            case MENU_OPTIONS:
                // The current options prefill the editor, and onActivityResult sends back whatever
                // it returns.
                Intent optionsIntent = new Intent(this, CreateTableActivity.class);
                optionsIntent.putExtra(BaseCreateTableActivity.INTENT_EXTRA_DEFAULT_OPTIONS, getTable().getOpt());
                startActivityForResult(optionsIntent, 0);
                break;

            case MENU_PREFERENCES:
                onPreferencesClicked(null);
                break;

            case MENU_HELP:
                Intent helpIntent = new Intent(this, BaseApplication.getInstance().getHelpActivityClass());
                helpIntent.putExtra(WebViewActivity.INTENT_PARAM_USE_HELP_URL, true);
                startActivity(helpIntent);
                break;

            case MENU_RESIGN:
                onResignButtonClick(null);
                break;

            case MENU_ABORT:
                onAbortButtonClick(null);
                break;

            case MENU_RECONNECT:
                reconnect();
                break;

            case MENU_CLOSE:
                showExitDialog();
                break;

            case MENU_SOUND:
                // The flag is read before it is toggled, so the icon set afterwards shows the new
                // state, e.g. music on becomes the off icon.
                boolean playing = SoundEngine.getInstance().isMusicOn();
                SoundEngine.getInstance().setIsMusicOn(!playing);

                menu.getItemById(itemId).setImageRes(playing ? com.syvavex.base.R.drawable.img_sound_off : com.syvavex.base.R.drawable.img_sound_on);
                break;

            case MENU_INVITE_FRIENDS:
                Sharing.inviteFacebookFriends();
                break;

            default:
                super.onMenuItemClick(itemId);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // All of this cleanup depends on onResume having found a table; without one, only the
        // board is paused.
        if (table != null) {
            // Resets the connection-problem UI (indicator hidden, status line shown again), so the
            // screen does not come back still in that state.
            if (binding.connectionProblemsIndicator.getVisibility() == View.VISIBLE) {
                onConnectionProblemsEnd();
            }

            table.removeOnTableChangedListener(this);

            // unregister listeners
            getState().removeOnGameStateChangedListener(this);
            getState().removeOnGameStateChangedListener(binding.gameBoard);
            getState().removeOnPositionListener(binding.gameBoard);
            getState().removeOnScoreChangeListener(binding.gameBoard);

            // Cancels any drag in progress and detaches the board callbacks, so nothing reaches
            // this activity while it is paused.
            binding.gameBoard.onDragCancelled();
            binding.gameBoard.setOnInitializedListener(null);
            binding.gameBoard.setOnCardsShowListener(null);
            binding.gameBoard.setOnSeveralMeldsListener(null);
            getState().removeReconnectionCallback();

            SoundEngine.getInstance().setGameTableVisible(false);
        }

        binding.gameBoard.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            TableOptions opt = (TableOptions) data.getSerializableExtra(BaseCreateTableActivity.INTENT_EXTRA_TABLE_OPTIONS);
            if (opt != null) {
                sendMessageHelper.sendTable(table.getTid(), opt);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (binding.scoreTable.getVisibility() == View.VISIBLE) {
            binding.scoreTable.setVisibility(View.GONE);
        } else {
            showExitDialog();
        }
    }

    private void refreshInfoBarButtonsVisibility() {

        // The score button is shown only while a game is in progress; a null state also hides it.
        if (state != null && state.isGameInProgress()) {
            binding.scoreButton.setVisibility(View.VISIBLE);
        } else {
            binding.scoreButton.setVisibility(View.GONE);
        }
    }

    public void onInviteEveryoneButtonClick(View v) {
        // Times are whole seconds (integer division), so "> 0.5" needs at least a one-second gap.
        // Example starting from inviteLastUse 1000: clicks at 1001 and 1002 send (count 1, 2), the
        // next send makes count 3, and a later click is refused but still raises the count. The
        // counter resets only once more than 5 s have passed since the last sent invite, because
        // refused clicks do not update inviteLastUse.
        if (System.currentTimeMillis() / 1000 - GameActivity.inviteLastUse > 0.5) { // Prevent mis-click
            // Does user send invitation more than 3 times in 5 sec?
            if (System.currentTimeMillis() / 1000 - GameActivity.inviteLastUse > 5) {
                GameActivity.inviteUseCount = 0;
            }
            if (GameActivity.inviteUseCount++ < 3) {
                GameActivity.inviteLastUse = System.currentTimeMillis() / 1000;

                // Sends an ALL-type invite for this table with -2 as the first argument, then
                // echoes a confirmation line into the table's message stream.
                sendMessageHelper.sendInvite(-2, table.getTid(), InviteType.ALL);

                dataProvider.showMessage("> " + GinrummyApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), table.getTid(), 0);
            }
        }
    }

    public void onInviteButtonClick(View view) {
        // Invites to specific people go through the chat screen, limited to players and with its
        // invite button enabled.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.INTENT_EXTRA_TABLE_ID, table.getTid());
        intent.putExtra(ChatActivity.INTENT_EXTRA_ALLOW_INVITES_BUTTON, true);
        intent.putExtra(ChatActivity.INTENT_EXTRA_PLAYERS_ONLY, true);
        startActivity(intent);
    }

    public void onJoinButtonClick(View view) {
        dataProvider.joinTable(this, table.getTid(), SendMessageHelper.JoinMode.PLAY, false, null);
    }

    public void onScoreButtonClick(View view) {
        binding.scoreTable.setVisibility(View.VISIBLE);
    }

    public void onResignButtonClick(View view) {
        // The player is captured when the dialog is built, so the confirmed RESIGN uses that pid.
        final Player me = dataProvider.getCurrentPlayer();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.syvavex.base.R.string.MB_CONFIRM);
        builder.setMessage(com.syvavex.base.R.string.PLAY_ASK_RESIGN);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessageHelper.sendPlay(PlayCommand.RESIGN, me.getPid(), table.getTid());
            }
        });
        builder.create().show();
    }

    public void onAbortButtonClick(View view) {
        final Player me = dataProvider.getCurrentPlayer();
        // On confirmation ABORT is sent and the status line asks the user to wait for the
        // opponent's answer or keep playing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(com.syvavex.base.R.string.PLAY_SELF_ABORT);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessageHelper.sendPlay(PlayCommand.ABORT, me.getPid(), table.getTid());
                binding.statusLine.displayMessage(com.syvavex.base.R.string.PLAY_WAIT_CONFIRM_OR_KEEP_PLAYING);
            }
        });
        builder.create().show();
    }

    public void onBanButtonClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.MB_WARNING);
        builder.setMessage(com.syvavex.base.R.string.PLAY_ASK_BAR);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The opponent is whichever of seats 0 and 1 is not the current player, compared
                // by reference; when that seat is empty, nothing is sent.
                Player p;
                if (table.getPlayer(0) == dataProvider.getCurrentPlayer()) {
                    p = table.getPlayer(1);
                } else {
                    p = table.getPlayer(0);
                }
                if (p != null) {
                    sendMessageHelper.sendTableOp(p.getPid(), table.getTid(), TableOpMode.BAR);
                }
            }
        });
        builder.create().show();
    }

    public void onPreferencesClicked(View view) {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    ///////////////////////////////////////////////////////////////////////////
    // region Table update methods
    ///////////////////////////////////////////////////////////////////////////

    private void refreshTableDescription() {
        // The table description is the rules message drawn by the game board.
        binding.gameBoard.setGameRulesMes();
    }

    private void refreshBanButtonVisibility() {
        Player p = dataProvider.getCurrentPlayer();
        // Shown only to the table owner who is seated, between games, and with both seats filled.
        if (state.imPlaying() && table.getOwner() == p.getPid() && !state.isGameInProgress() && table.isAllPlaying()) {
            binding.banButton.setVisibility(View.VISIBLE);
        } else {
            binding.banButton.setVisibility(View.GONE);
        }
    }

    private void refreshInviteButtonVisibility() {
        // The top clock appears only once the table is full or the user is watching; otherwise the
        // status line asks the user to invite a player.
        if (state.imWatching() || table.isAllPlaying()) {
            binding.clock.setTopClockVisible(true);
        } else {
            binding.clock.setTopClockVisible(false);
            binding.statusLine.displayMessage(R.string.INVITE_PLAYER);
        }
        // Both invite buttons use the same rule: visible only to a seated player while a seat is
        // free.
        int invite = state.imWatching() || table.isAllPlaying() ? View.GONE : View.VISIBLE;
        binding.inviteEveryoneButton.setVisibility(invite);
        binding.inviteButton.setVisibility(invite);
        // A watcher may take a free seat
        binding.joinButton.setVisibility(state.imWatching() && !table.isAllPlaying() ? View.VISIBLE : View.GONE);
    }

    private void onOpponentFound() {
        // Both cases recompute the same visibility rules; leaving also puts the invite prompt back
        // on the status line.
        refreshBanButtonVisibility();
        refreshInviteButtonVisibility();
    }

    private void onOpponentLeft() {
        refreshBanButtonVisibility();
        refreshInviteButtonVisibility();
        binding.statusLine.displayMessage(R.string.INVITE_PLAYER);
    }

    @Override
    protected int getMenuColumnsCount() {
        // The menu grid is laid out in six columns.
        return 6;
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // region Table events
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPlayersChanged() {
        refreshTableDescription();
        refreshInfoBarButtonsVisibility();
        // The opponent counts as present only when both the black and the white seat are filled.
        if (table.getBlackPlayer() != null && table.getWhitePlayer() != null) {
            onOpponentFound();
        } else {
            onOpponentLeft();
        }
    }

    @Override
    public void onOptionsChanged() {
        refreshGameRules();
        refreshTableDescription();
        refreshTickets();
    }

    @Override
    public void onPlayersSwap() {
    }

    @Override
    public void onGameStarted() {
        Log.d("on game started");
        refreshBanButtonVisibility();
        refreshInfoBarButtonsVisibility();
    }

    @Override
    public void onGameFinished() {
        Log.d("on game finished");
        refreshBanButtonVisibility();
        hideProgressView();

        // The score table is cleared once the game is over; onScoreChanged fills it again.
        binding.scoreTable.clear();
    }

    @Override
    public void onRoundStarted() {
        Log.d("on round started");
    }

    @Override
    public void onRoundFinished() {
        Log.d("on round finished");
        // Any connection-problem indicator is hidden at the end of a round.
        hideProgressView();

        // show adView after round is finished
        if (!state.imWatching()) {
            // Only onFinish does any work, showing the video ad three seconds after the round
            // ends; the one-second ticks are ignored.
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    AdManager.getAdMobService().showVideo(GameActivity.this);
                }
            }.start();
        }
    }

    @Override
    public void onTurnChanged(Color turn) {
    }

    @Override
    public void onPhaseChanged() {
    }

    @Override
    public void onScoreChanged() {
        reloadScoreTable();
    }

    private void reloadScoreTable() {
        // The title joins the point limit and the short game-type title, e.g. maxPoints 100 gives
        // "100/" followed by that title. Black and red score lists come from GameState.
        String title = table.getOpt().maxPoints + "/" + getString(getTable().getGameType().titleResShort);
        binding.scoreTable.reloadData(title, getState().getBlackPlayerScores(), getState().getRedPlayerScores());
    }

    private void showProgressView() {
        binding.connectionProblemsIndicator.setVisibility(View.VISIBLE);
    }

    private void hideProgressView() {
        binding.connectionProblemsIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionProblemsStart() {
        showProgressView();

        // INVISIBLE, rather than GONE, keeps the status line's space in the layout while the
        // indicator is shown.
        binding.statusLine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConnectionProblemsEnd() {
        hideProgressView();

        binding.statusLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReject() {
        hideProgressView();

        // When a request is rejected, the status line returns to the message it showed before the
        // last one.
        binding.statusLine.restorePreviousMessage();
    }

    @Override
    public void onOpponentLostConnection() {
    }

    @Override
    public void onOpponentReconnected() {
    }

    @Override
    public void onOpenglFinishedInitialization() {
        // Picks the layout for the current phase: PLAY uses the play arrangement, and every other
        // phase uses the card-showing arrangement.
        if (getState().getPhase() == GameState.Phase.PLAY) {
            onCardsShowEnded();
        } else {
            onCardsShow();
        }
    }

    @Override
    public void onCardsShow() {
        Log.v("On cards show starting");

        // Layout parameters are changed inside a runnable posted with runOnUiThread, so this
        // callback can be invoked from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // UIDimensions must already be computed; a zero panel width makes the runnable
                // throw IllegalStateException on the UI thread.
                if (UIDimensions.leftPanelWidth == 0)
                    throw new IllegalStateException();

                //binding.rightColumn
                RelativeLayout.LayoutParams rightColumnParams = (RelativeLayout.LayoutParams) findViewById(R.id.rightColumn).getLayoutParams();
                rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // In RelativeLayout, addRule with 0 clears that rule, so the left anchor left by
                // the play layout is dropped.
                rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                // Keeps the right column in the upper half: with a 1080 px screen, the bottom
                // margin is 540 px plus 6 dp.
                rightColumnParams.bottomMargin = UIDimensions.screenHeightPx / 2 + DIPConvertor.dptopx(6);

                // binding.clockFrame
                RelativeLayout.LayoutParams clockParams = (RelativeLayout.LayoutParams) findViewById(R.id.clockFrame).getLayoutParams();
                // The clock frame takes the side-panel width and is anchored to the bottom-right
                // corner.
                clockParams.width = UIDimensions.leftPanelWidth;
                clockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                clockParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                clockParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                clockParams.bottomMargin = DIPConvertor.dptopx(2);

                //binding.statusLine
                View statusView = findViewById(R.id.statusLine);
                // Watchers get no status line during the card show.
                if (getState().imWatching()) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setVisibility(View.VISIBLE);
                }
                RelativeLayout.LayoutParams statusLineParams = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
                statusLineParams.height = UIDimensions.statusLineHeight;
                statusLineParams.rightMargin = DIPConvertor.dptopx(2);
                statusLineParams.leftMargin = DIPConvertor.dptopx(2);
                // The status line begins just below the screen's midpoint, matching the right
                // column's bottom margin, so the two meet there.
                statusLineParams.topMargin = UIDimensions.screenHeightPx / 2 + DIPConvertor.dptopx(6);
                statusLineParams.bottomMargin = 0;
                statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                // Removes the cover shown in onResume, then asks the root to lay out again with
                // the new parameters.
                binding.screen.setVisibility(View.GONE);
                findViewById(R.id.rootElement).requestLayout();
            }
        });
    }

    @Override
    public void onCardsShowEnded() {
        Log.v("On cards show finished");

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (UIDimensions.leftPanelWidth == 0)
                    throw new IllegalStateException();

                //binding.clockFrame
                RelativeLayout.LayoutParams clocksParams = (RelativeLayout.LayoutParams) findViewById(R.id.clockFrame).getLayoutParams();
                clocksParams.width = UIDimensions.leftPanelWidth;
                clocksParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                clocksParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                clocksParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                // The clock's vertical position and the column's bottom margin come from the
                // board's own measurements, which are available once GL initialization is done.
                clocksParams.topMargin = binding.gameBoard.getClockViewTopMargin();
                clocksParams.bottomMargin = 0;

                // binding.rightColumn
                View rightPanel = findViewById(R.id.rightColumn);
                RelativeLayout.LayoutParams rightColumnParams = (RelativeLayout.LayoutParams) rightPanel.getLayoutParams();
                rightColumnParams.width = UIDimensions.leftPanelWidth;
                rightPanel.setVisibility(View.VISIBLE);
                // In play, the column named rightColumn is anchored to the left edge, and its
                // right anchor is cleared.
                rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rightColumnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rightColumnParams.bottomMargin = binding.gameBoard.getStatusLineBottomMargin();

                // binding.statusLine
                View statusView = findViewById(R.id.statusLine);
                statusView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams statusLineParams = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
                statusLineParams.height = UIDimensions.statusLineHeight;
                // Margins equal to the side-panel width fit the status line between the two side
                // panels, starting at the board's top.
                statusLineParams.leftMargin = UIDimensions.leftPanelWidth;
                statusLineParams.rightMargin = UIDimensions.leftPanelWidth;
                statusLineParams.bottomMargin = 0;
                statusLineParams.topMargin = binding.gameBoard.getTop();
                statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                statusLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

                binding.screen.setVisibility(View.GONE);
                findViewById(R.id.rootElement).requestLayout();
            }
        });
    }

    @Override
    public void onSeveralMelds(List<Meld> melds, Card knockCard, int sum) {
        // Copies the list into the field list, so later changes to the caller's list do not affect
        // the dialog. At least one meld is required, because the first entry is read at once.
        this.melds.clear();
        this.knockCard = knockCard;
        this.myCardsSum = sum;
        this.melds.addAll(melds);

        TextView tv = findViewById(R.id.meldChoosingTextView);
        meldIndex = 0;
        // The text shows how many choices there are and the sum left after the chosen meld, e.g. a
        // sum of 40 and a meld score of 25 shows 15.
        tv.setText(String.format(getString(R.string.MELD_CHOOSING_MES), this.melds.size(), myCardsSum - this.melds.get(meldIndex).getScore()));
        binding.gameBoard.highlightMyMelds(this.melds.get(meldIndex));
        findViewById(R.id.meldsChoosingDialog).setVisibility(View.VISIBLE);
    }

    public void onMeldSelectedButtonClick(View v) {
        // Knocks with the stored knock card and the index the chosen meld carries itself, not its
        // position in the dialog list, then hides the dialog and tells the board.
        getState().knock(knockCard, melds.get(meldIndex).getIndex());
        findViewById(R.id.meldsChoosingDialog).setVisibility(View.GONE);
        binding.gameBoard.meldSelected();
    }

    public void onNextButtonClick(View v) {
        meldIndex++;
        // Wraps around, e.g. with 3 melds the index goes 0, 1, 2, 0; the highlight and the text
        // are then updated to the new choice.
        meldIndex = meldIndex % melds.size();

        TextView tv = findViewById(R.id.meldChoosingTextView);
        binding.gameBoard.highlightMyMelds(melds.get(meldIndex));
        tv.setText(String.format(getString(R.string.MELD_CHOOSING_MES), melds.size(), myCardsSum - melds.get(meldIndex).getScore()));
    }

    /**
     * Empty hooks, called from onResume and onOptionsChanged.
     */
    private void refreshGameRules() {
    }

    private void refreshTickets() {
    }
}
