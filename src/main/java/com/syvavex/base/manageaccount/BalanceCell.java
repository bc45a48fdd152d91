/*
 * Shows one account-statement entry as a custom RelativeLayout. initView inflates the layout
 * through view binding, and setBalance then fills the title, subtitle, note and amount labels from
 * a BalanceItem. The amount is colored green unless it contains a minus sign, in which case it is
 * red. BalanceItem holds the entry's strings and type, and its constructor passes the title
 * through LocalizableMessage when the app's locale resource is not "en". BalanceItemType maps
 * server type ids case-insensitively, with UNKNOWN as the fallback. initView must run before
 * setBalance, because setBalance writes through the binding.
 */
package com.syvavex.base.manageaccount;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.databinding.BalanceCellBinding;
import com.sebbia.utils.Log;

import java.util.regex.Pattern;

/**
 * The balance cell view
 *
 */
public class BalanceCell extends RelativeLayout {

    /**
     * Null until initView runs, so setBalance cannot be called before initView.
     */
    private BalanceCellBinding binding;

    /**
     * Package-private; holds the last item passed to setBalance, and is null before the first
     * call.
     */
    BalanceItem balance = null;


    /**
     * Only calls super; the child layout is not inflated here, so the owner must call initView
     * afterwards.
     */
    public BalanceCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public BalanceItem getBalance() {
        return balance;
    }


    public void initView() {
        // attachToRoot is true, so the inflated layout becomes a child of this cell.
        binding = BalanceCellBinding.inflate(LayoutInflater.from(getContext()), this, true);
    }


    public void setBalance(BalanceItem balance) {
        this.balance = balance;
        // The amount must not be null, since contains is called on it below.
        final String amount = balance.getAmount();
        binding.balanceLabel.setText(amount);

        // The sign check is a plain substring test: "-12.50" turns red and "12.50" turns green,
        // and a minus anywhere in the string counts.
        if (!amount.contains("-")) {
            binding.balanceLabel.setTextColor(Color.rgb(0, 128, 0));
        } else {
            binding.balanceLabel.setTextColor(0xFFf00000);
        }
        binding.titleLabel.setText(balance.getTitle());
        // The item's balance string goes to the note label, while its amount goes to the colored
        // balance label.
        binding.noteLabel.setText(balance.getBalance());
        binding.subtitleLabel.setText(balance.getSubtitle());
    }

    public enum BalanceItemType {
        UNKNOWN(""),
        MATCH("match"),
        VIRTUAL_GOODS("vgood"),
        TOURNEY("tourney");

        private String id;

        BalanceItemType(String id) {
            this.id = id;
        }

        /**
         * Null or empty input gives UNKNOWN; otherwise ids are compared ignoring case, so "VGood"
         * gives VIRTUAL_GOODS, and an id with no match also gives UNKNOWN.
         */
        public static BalanceItemType fromString(String src) {
            if (TextUtils.isEmpty(src)) {
                return UNKNOWN;
            }
            for(BalanceItemType item : values()) {
                if (item.id.equalsIgnoreCase(src)) {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }

    public static class BalanceItem {
        private String id;
        private String title;
        private String subtitle;
        private String balance;
        private String amount;
        private BalanceItemType type;

        /**
         * The amount parameter comes before balance; only the title is transformed (via
         * localizeText), and the other values are stored as given.
         */
        public BalanceItem(String id, String title, String subtitle, String amount, String balance, BalanceItemType type) {
            this.id = id;
            this.title = localizeText(title);
            this.subtitle = subtitle;
            this.balance = balance;
            this.amount = amount;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getBalance() {
            return balance;
        }

        public String getAmount() {
            return amount;
        }

        public BalanceItemType getType() {
            return type;
        }

        /**
         * Returns localized message if text messages matches possibly english version
         * @param message Message to localize
         */
        private String localizeText(String message) {
            // When the locale resource reads "en", the title is returned unchanged and no patterns
            // are tried.
            if (BaseApplication.getInstance().getString(R.string.locale).equals("en")) {
                return message;
            }
            Log.d("Trying to localize chat message: " + message);
            // Entries are tried in declaration order and the first one that matches and localizes
            // without throwing wins. A throwing entry is logged only when LOG_ENABLED is set, and
            // the loop moves on; if nothing succeeds, the original text is returned.
            for(LocalizableMessage msg : LocalizableMessage.values()) {
                if (msg.matches(message)) {
                    try {
                        return msg.localize(message);
                    } catch (Exception exception) {
                        if (Log.LOG_ENABLED) {
                            Log.e("Cannot localize " + message);
                            exception.printStackTrace();
                        }
                    }
                }
            }
            Log.w("Cannot localize chat message: " + message);
            return message;
        }
    }

    /**
     * Specific localisation rules for the messages received from the server
     */
    private enum LocalizableMessage {
        /**
         * Each pattern must cover the whole message and is case-sensitive, so "mini-tourney fee
         * refunded" in lower case stays untranslated.
         */
        MINI_TOURNEY_WINNINGS_ADDED(R.string.account_statement_mini_tourney_winnings_added, "^Mini-tourney winnings added$"),
        MINI_TOURNEY_WINNINGS_DEDUCTED(R.string.account_statement_mini_tourney_winnings_deducted, "^Mini-tourney winnings deducted$"),
        MINI_TOURNEY_ENTRY_FEE_DEDUCTED(R.string.account_statement_mini_tourney_entry_fee_deducted, "^Mini-tourney fee deducted$"),
        MINI_TOURNEY_ENTRY_FEE_REFUNDED(R.string.account_statement_mini_tourney_entry_fee_refunded, "^Mini-tourney fee refunded$"),
        ARCADE_TOURNEY_WINNINGS_ADDED(R.string.account_statement_arcade_tourney_winnings_added, "^Arcade-tourney winnings added$"),
        ARCADE_TOURNEY_WINNINGS_DEDUCTED(R.string.account_statement_arcade_tourney_winnings_deducted, "^Arcade-tourney winnings deducted$"),
        ARCADE_TOURNEY_ENTRY_FEE_DEDUCTED(R.string.account_statement_arcade_tourney_entry_fee_deducted, "^Arcade-tourney fee deducted$"),
        ARCADE_TOURNEY_ENTRY_FEE_REFUNDED(R.string.account_statement_arcade_tourney_entry_fee_refunded, "^Arcade-tourney fee refunded$");

        private final int stringId;
        private final Pattern regex;

        private LocalizableMessage(int stringId, String regex) {
            this.stringId = stringId;
            // Each pattern is compiled once, when the enum constants are initialized.
            this.regex = Pattern.compile(regex);
        }

        private String getString() {
            return BaseApplication.getInstance().getString(stringId);
        }

        public boolean matches(String message) {
            return this.regex.matcher(message).matches();
        }

        /**
         * The message argument is ignored; the fixed resource string for this entry is returned.
         */
        public String localize(String message) {
            return getString();
        }
    }
}
