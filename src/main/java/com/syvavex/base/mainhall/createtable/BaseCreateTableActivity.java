/*
 * Builds the screen where a player sets up a new game table and returns the chosen TableOptions to
 * the caller. onCreate picks the tournament or the normal layout, depending on whether the data
 * provider has a tournament. It then loads the default options from the intent, from a saved file
 * or from a new builder. After that it adds selector views whose listeners write straight into
 * that shared TableOptions object. For money players a fee area is wired up: a terms checkbox
 * switches a ticket cost on and off, and a single-choice dialog changes it. Other players get a
 * buy-tickets button instead. createTableClick saves the options as the next defaults and finishes
 * with them as the result.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.ads.AdManager;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.databinding.CreateTableLayoutBinding;
import com.syvavex.base.databinding.CreateTournamentTableLayoutBinding;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.PriceOption;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.support.WebViewActivity;
import com.sebbia.utils.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Exactly one of binding and tournamentBinding is inflated, chosen by isTournament. Every view
 * lookup below switches on that flag so it never touches the null one.
 */
public abstract class BaseCreateTableActivity extends BaseActivity {


    public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";
    public static final String INTENT_EXTRA_DEFAULT_OPTIONS = "DEFAULT_OPTIONS";

    TCPClient client;
    private TableOptions currentTableOptions;
    protected BooleanValueSelectorView ratedGame;
    protected IntegerValueSelectorView timePerMoveView;
    protected String rulePoints = null;
    protected String ruleTime = null;
    protected String ruleGameType = null;
    protected boolean isTournament = false;
    protected CreateTournamentTableLayoutBinding tournamentBinding = null;
    protected CreateTableLayoutBinding binding = null;


    /**
     * The options come from the caller's intent extra first, then from the file written by
     * saveDefaultTableOptions, and finally from a fresh builder if both give null. Whichever
     * source is used, cost is forced to 0, so a ticket fee is never carried over from an earlier
     * table.
     */
    private TableOptions getDefaultTableOptions() {
        TableOptions options;
        Intent intent = getIntent();

        if (intent.hasExtra(INTENT_EXTRA_DEFAULT_OPTIONS)) {
            options = (TableOptions) intent.getSerializableExtra(INTENT_EXTRA_DEFAULT_OPTIONS);
        }
        else {
            options = (TableOptions) Serializer.restoreFromFile(this, "defaultTableOptions");
        }
        if(options==null) {
            options = createNewTableOptions();
        }
        options.cost =0;
        return options;
    }

    protected TableOptions createNewTableOptions() {
        return new TableOptions.Builder().create();
    }


    private void saveDefaultTableOptions(TableOptions options) {
        Serializer.serializeToFile(this, options, "defaultTableOptions");
    }


    protected TableOptions getCurrentTableOptions() {
        return currentTableOptions;
    }

    protected IntegerValueSelectorView addIntegerValueSelector(LinearLayout container, String label,  List<NamedInteger> possibleValues, NamedInteger defaultValue, IntegerValueSelectorView.OnIntegerValueSelectedListener listener) {
        IntegerValueSelectorView valueSelectorView = new IntegerValueSelectorView(this, null);
        valueSelectorView.initView(false);
        valueSelectorView.setLabel(label);
        valueSelectorView.setPossibleValues(possibleValues);
        valueSelectorView.setSelectedValue(defaultValue);
        valueSelectorView.setListener(listener);
        container.addView(valueSelectorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return valueSelectorView;
    }

    protected IntegerValueSelectorView addIntegerValueSelector(LinearLayout container, String label, List<NamedInteger> possibleValues, NamedInteger defaultValue, IntegerValueSelectorView.OnIntegerValueSelectedListener listener, boolean twoLines) {
        IntegerValueSelectorView valueSelectorView = new IntegerValueSelectorView(this, null);
        valueSelectorView.initView(twoLines);
        valueSelectorView.setLabel(label);
        valueSelectorView.setPossibleValues(possibleValues);
        valueSelectorView.setSelectedValue(defaultValue);
        valueSelectorView.setListener(listener);
        container.addView(valueSelectorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return valueSelectorView;
    }

    protected BooleanValueSelectorView addBooleanValueSelector(LinearLayout container, NamedBoolean namedBoolean, BooleanValueSelectorView.OnBooleanValueSelectedListener listener) {
        BooleanValueSelectorView valueSelectorView = new BooleanValueSelectorView(this, null);
        valueSelectorView.initView();
        valueSelectorView.setNamedBoolean(namedBoolean);
        valueSelectorView.setListener(listener);
        container.addView(valueSelectorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return valueSelectorView;
    }

    /**
     * Returns the first option whose price is at least cost, taken in list order. For example,
     * with prices 4, 10, 20, a cost of 12 gives the 20 option, and a cost of 50 finds no match and
     * falls back to the last element, 20. An empty list makes the fallback call get(-1), which
     * throws.
     */
    private PriceOption getPriceOptionByCost(final List<PriceOption> priceOptions, int cost) {
        PriceOption priceOption;
        for (int i = 0; i < priceOptions.size(); i++) {
            priceOption = priceOptions.get(i);
            if (priceOption.getPrice() >= cost) {
                return priceOption;
            }
        }
        return priceOptions.get(priceOptions.size() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have called finish, for example for an authorization check.
        // In that case none of the layout or client setup below runs.
        if(isFinishing()) return;
        client = getConnectManager().getTcpClient();

        // This single check decides the layout, the intent rules read below, and the forced values
        // in the rated and ladder selectors.
        isTournament = client.getDataProvider().getTournament() != null;

        if (isTournament) {
            tournamentBinding = CreateTournamentTableLayoutBinding.inflate(getLayoutInflater());
            setContentView(tournamentBinding.getRoot());
            Intent intent = getIntent();
            rulePoints = intent.getStringExtra("RULE_POINTS");
            ruleTime = intent.getStringExtra("RULE_TIME");
            ruleGameType = intent.getStringExtra("RULE_GAMETYPE");
        }
        else {
            binding = CreateTableLayoutBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
        }

        // Status 3 is the only case that puts a banner into the layout's ad container.
        if (AdManager.getAdUserStatus() == 3) {
            LinearLayout container = isTournament ? tournamentBinding.adsTableBanner : binding.adsTableBanner;
            AdManager.getAdMobService().getBannerWith(container, 3);
        }
        // This must run before the selector methods below, because each of them reads its starting
        // value from these options and its listener writes back into them.
        currentTableOptions = getDefaultTableOptions();

        getRatedOptions();
        getInviteOptions();
        getLadderOptions();
        getDisallowWatchers();

        setTimePerMove();

        setCurrentContainer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        binding = null;
        tournamentBinding = null;
    }

    /**
     * The values are seconds, as the labels show: 20 is one third of a minute. A RULE_TIME extra
     * from the tournament intent overrides the saved value. If the value matches none of the four
     * entries, the first entry is shown. For example, a stored 45 displays the 20-second label
     * while timePerMove stays 45 until the user picks a value.
     */
    private void setTimePerMove() {
        String min = getString(R.string.min);
        List<NamedInteger> possibleValues = new ArrayList<>();
        possibleValues.add(new NamedInteger(20, "1/3 " + min));
        possibleValues.add(new NamedInteger(30, "1/2 " + min));
        possibleValues.add(new NamedInteger(60, "1 " + min));
        possibleValues.add(new NamedInteger(120, "2 " + min));

        if(ruleTime!=null) getCurrentTableOptions().timePerMove = Integer.valueOf(ruleTime);

        NamedInteger tableMoveTime = possibleValues.get(0);
        for(NamedInteger value:possibleValues) {
            if(value.getVal() == getCurrentTableOptions().timePerMove) {
                tableMoveTime = value;
                break;
            }
        }

        timePerMoveView = addIntegerValueSelector(isTournament ?tournamentBinding.bottomOptionsContainer : binding.bottomOptionsContainer, getString(R.string.create_table_time_per_move), possibleValues, tableMoveTime,
                value -> getCurrentTableOptions().timePerMove = value.getVal());
    }

    /**
     * Non-money players can see the checkbox but cannot change it. Its disabled state carries a
     * text reason, and the option keeps whatever noWatchers value was loaded.
     */
    private void getDisallowWatchers() {
        BooleanValueSelectorView disallowWatchers = addBooleanValueSelector(isTournament ?tournamentBinding.middleOptionsContainer : binding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().noWatchers, getString(R.string.create_table_disallow_watchers)),
                (checkedItem, isChecked) -> {
                    getCurrentTableOptions().noWatchers = checkedItem.getVal();
                });
        if(!HTTPClient.Companion.getInstance().getCurrentUserInfo().isMoneyPlayer()) {
            disallowWatchers.setEnabled(false);
            disallowWatchers.setReason(getString(R.string.create_table_no_watchers_for_ticket_player_dialog_title));
        }
    }

    private void getLadderOptions() {
        // In a tournament the ladder is forced off: the value is cleared, the listener only ever
        // writes false, and the selector is disabled.
        if(isTournament) {
            getCurrentTableOptions().ladder = false;
            BooleanValueSelectorView selectView =  addBooleanValueSelector(tournamentBinding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().ladder ,getString(R.string.create_table_ladder)),
                    (checkedItem, isChecked) -> {
                        getCurrentTableOptions().ladder = false;
                    });
            selectView.setEnabled(false);
        }
        else {
            addBooleanValueSelector(binding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().ladder ,getString(R.string.create_table_ladder)),
                    (checkedItem, isChecked) -> {
                        getCurrentTableOptions().ladder = checkedItem.getVal();
                    });
        }
    }

    private void getInviteOptions() {
        addBooleanValueSelector(isTournament ?tournamentBinding.middleOptionsContainer : binding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().inviteOnly,getString(R.string.create_table_on_invitation_only)),
                (checkedItem, isChecked) -> {
                    getCurrentTableOptions().inviteOnly = checkedItem.getVal();
                });
    }

    /**
     * Tournament tables differ by the application's acc flag. With it, rated starts false and the
     * user may change it. Without it, rated is forced true and locked. Normal tables keep the
     * loaded value and stay editable. The created view is kept in ratedGame because the terms
     * checkbox listener later locks or unlocks it.
     */
    private void getRatedOptions(){
        if(isTournament) {
            boolean isAccTournament = BaseApplication.Companion.getInstance().getAccTournament();
            if (isAccTournament) {
                getCurrentTableOptions().ratingGame = false;
                ratedGame = addBooleanValueSelector(tournamentBinding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().ratingGame,getString(R.string.create_table_rated_game)),
                        (checkedItem, isChecked) -> {
                            getCurrentTableOptions().ratingGame = checkedItem.getVal();
                        });
            } else {
                getCurrentTableOptions().ratingGame = true;
                ratedGame = addBooleanValueSelector(tournamentBinding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().ratingGame,getString(R.string.create_table_rated_game)),
                        (checkedItem, isChecked) -> {
                            getCurrentTableOptions().ratingGame = true;
                        });
                ratedGame.setEnabled(false);
            }
        }
        else {
            ratedGame = addBooleanValueSelector(binding.middleOptionsContainer, new NamedBoolean(getCurrentTableOptions().ratingGame,getString(R.string.create_table_rated_game)),
                    (checkedItem, isChecked) -> {
                        getCurrentTableOptions().ratingGame = checkedItem.getVal();

                    });
        }
    }

    /**
     * This splits on whether the current player exists and is a money player. Money players get
     * the fee controls and the buy-tickets area is hidden. Everyone else, including the case where
     * no current player is known, gets only the buy-tickets button.
     */
    private void setCurrentContainer() {
        ViewGroup feeContainer = isTournament ? tournamentBinding.feeContainer : binding.feeContainer;
        ViewGroup buyTicketsContainer = isTournament ?tournamentBinding.buyTicketsContainer : binding.buyTicketsContainer;
        Button feeButton = isTournament ? tournamentBinding.feeButton : binding.feeButton;
        CheckBox termsReadCheckbox = isTournament ? tournamentBinding.termsReadCheckbox : binding.termsReadCheckbox;
        Player player = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();
        if(player != null && player.isMoneyPlayer() ) {
            buyTicketsContainer.setVisibility(View.GONE);
            List<PriceOption> priceOptions = player.getAvailablePriceOptions(isTournament);
            // This looks for a starting ticket at price 0 in a tournament and price 4 otherwise.
            // It installs the checkbox listener and the fee dialog, both bound to that index and
            // to this price list.
            selectedMinimumTicket(priceOptions, 0, isTournament ?0:4);
            onTermsButton();

            // A cost of 0 means no ticket. Because getDefaultTableOptions always clears cost, this
            // branch is the one taken when the screen opens.
            if (getCurrentTableOptions().cost == 0) {
                termsReadCheckbox.setChecked(false);
                feeButton.setText("");
                feeButton.setEnabled(false);
            } else {
                termsReadCheckbox.setChecked(true);
                // A non-zero cost is shown using the nearest option at or above it, not
                // necessarily an exact match.
                PriceOption option = getPriceOptionByCost(priceOptions, getCurrentTableOptions().cost);
                feeButton.setText(option.getDescription());
                feeButton.setEnabled(true);
            }

            // In ONLY_FREE mode the fee area is hidden after being set up, so the user cannot
            // reach the cost controls.
            if (Mode.Companion.getCurrentMode() == Mode.ONLY_FREE) {
                feeContainer.setVisibility(View.GONE);
            }
        } else {
            feeContainer.setVisibility(View.GONE);
            buyTicketsContainer.setVisibility(View.VISIBLE);
            Button buttonBuyTickets = isTournament ? tournamentBinding.buttonBuyTickets : binding.buttonBuyTickets;
            if(HTTPClient.Companion.getInstance().isGuestPlayer()) {
                // Guests see the buy-tickets button but cannot press it.
                buttonBuyTickets.setEnabled(false);
            }
            buttonBuyTickets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyTickets();
                }
            });
        }
    }

    private void onTermsButton() {
        Button termsButton = isTournament ? tournamentBinding.termsButton : binding.termsButton;
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().startWebViewActivity(WebViewActivity.INTENT_PARAM_USE_TERMS_URL);
            }
        });
    }

    /**
     * checkedItem is the index fixed once by selectedMinimumTicket, so checking the box always
     * restores that option's price, not the last one picked in the dialog.
     */
    private void isCheckedChangeListener(final int checkedItem, final List<PriceOption> priceOptions) {
        CheckBox termsCheckbox = isTournament ? tournamentBinding.termsReadCheckbox : binding.termsReadCheckbox;
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button feeButton = isTournament ? tournamentBinding.feeButton : binding.feeButton;
                if (isChecked) {
                    // A zero ticket balance blocks the fee. Calling setChecked(false) here runs
                    // this listener again with isChecked false, which resets cost to 0 and clears
                    // the fee button. The registration dialog is then shown. A null current player
                    // skips this check and the fee is applied.
                    if (client.getDataProvider().getCurrentPlayer() != null && client.getDataProvider().getCurrentPlayer().getTicketBalance() == 0) {
                        termsCheckbox.setChecked(false);
                        showFullRegistrationRequaredDialog(getString(R.string.create_table_ticket_requares_reg));
                    } else {

                        // A table with a fee is always rated, so the rated selector is set to true
                        // and locked while the box is checked.
                        ratedGame.setValue(true);
                        ratedGame.setEnabled(false);

                        feeButton.setEnabled(true);
                        PriceOption option = priceOptions.get(checkedItem);
                        getCurrentTableOptions().cost = option.getPrice();
                        feeButton.setText(option.getDescription());
                    }
                } else {
                    // Rated is unlocked again only outside a tournament, where getRatedOptions may
                    // have locked it for its own reason.
                    if(client.getDataProvider().getTournament() == null) {
                        ratedGame.setEnabled(true);
                    }
                    getCurrentTableOptions().cost = 0;
                    feeButton.setEnabled(false);
                    feeButton.setText("");
                }
            }
        });
    }

    /**
     * This scans for an exact price match and keeps the incoming selectedItem if nothing matches.
     * For example, prices 0, 4, 10 with price 4 give index 1, and with price 7 the index stays 0.
     */
    private int selectedMinimumTicket(List<PriceOption> priceOptions, int selectedItem, int price) {
        for (int i = 0; i < priceOptions.size(); i++) {
            if (priceOptions.get(i).getPrice() == price) {
                selectedItem = i;
                break;
            }
        }
        isCheckedChangeListener(selectedItem, priceOptions);
        feeAlertDialog(selectedItem, priceOptions);

        return selectedItem;
    }

    private void feeAlertDialog(final int selectedItem, final List<PriceOption> priceOptions) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The PriceOption objects themselves are copied into a CharSequence array, so PriceOption
        // must implement CharSequence or toArray throws ArrayStoreException.
        CharSequence[] items = priceOptions.toArray(new CharSequence[priceOptions.size()]);
        final Button feeButtonView = isTournament ? tournamentBinding.feeButton : binding.feeButton;

        // The dialog is built once. Each tap on the fee button reuses it, and choosing an entry
        // sets the cost and the button label straight away.
        final AlertDialog feeDialog = builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                PriceOption priceOption = priceOptions.get(which);
                getCurrentTableOptions().cost = priceOption.getPrice();
                feeButtonView.setText(priceOption.getDescription());
                dialog.dismiss();
            }
        }).create();

        feeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feeDialog.show();
            }
        });
    }

    public void buyTickets() {
        logEvent("buy_tickets_click");
        logEvent("buy_tickets_create_table");
        TicketPurchase.Companion.getInstance().startBuyTickets(this, null);
    }


    /**
     * The OK button leads to full signup while registration is incomplete. Otherwise, if the email
     * is not yet confirmed, it leads to the confirmation screen.
     */
    protected void showFullRegistrationRequaredDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!HTTPClient.Companion.getInstance().isRegistrationComplete()) {
                    getNavigator().startVipSignupActivity();
                } else if (!HTTPClient.Companion.getInstance().isEmailConfirmed()) {
                    getNavigator().startConfirmSignupActivity();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The options are written to the defaults file before being returned, so the next screen
     * starts from them through getDefaultTableOptions, with their cost cleared.
     */
    public void createTableClick(View view) {
        saveDefaultTableOptions(getCurrentTableOptions());
        Intent data = new Intent(this, MainHallActivity.class);
        data.putExtra(INTENT_EXTRA_TABLE_OPTIONS, getCurrentTableOptions());
        setResult(RESULT_OK, data);
        finish();
    }
}
