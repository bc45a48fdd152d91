/*
 * Shows a web page or bundled help asset in a WebView and picks what to load from the launching
 * Intent. A custom-scheme data URI whose remainder is an http(s) address comes first, then an
 * http(s) "url" extra, then a series of boolean extras keyed by the page constants themselves. In
 * asset paths, {lang} is replaced with the locale resource. A WebViewClient intercepts links to
 * certain page names and sends them to the contact screen, to browser views carrying the user and
 * session, to a share intent with a referral message, or to a terms page loaded in place. Back
 * steps through WebView history before leaving the activity.
 */
package com.syvavex.base.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.databinding.WebviewLayoutBinding;
import com.syvavex.base.httpserver.HTTPClient;
import com.sebbia.utils.InputStreamUtils;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView-based activity for user help
 *
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Extra key whose value is loaded only if its scheme is http or https.
     */
    public static final String INTENT_PARAM_EXTERNAL_URL = "url"; // Opens url

    /**
     * Each of these constants is both the boolean extra key that selects a page and the address or
     * template that gets loaded; {lang} is replaced in onCreate.
     */
    public static final String INTENT_PARAM_USE_HELP_URL = "file:///android_asset/help/{lang}/help.html"; // Use the "help" HTML page

    public static final String INTENT_PARAM_USE_HELP_SHORT_URL = "file:///android_asset/help/{lang}/help-short.html"; // Use the short "help" HTML page

    /**
     * Uses %s rather than {lang} and is filled by String.format, so the later {lang} replace
     * leaves it unchanged.
     */
    public static final String INTENT_PARAM_USE_TERMS_URL = "https://gameclubus.com/wp/terms.html?lang=%s"; // Use the "terms" HTML page

    public static final String INTENT_PARAM_USE_RULES_URL = "file:///android_asset/help/{lang}/rules.html"; // Use the rules

    public static final String INTENT_PARAM_USE_START_PLAY_URL = "file:///android_asset/help/{lang}/how_to_play.html"; // Use the start play page

    /**
     * Also opened externally when a page links to privacy_policy.html.
     */
    public static final String INTENT_PARAM_USE_PRIVACY_POLICY = "https://www.gameclubusa.com/privacy2.html"; // Use the privacy policy page

    public static final String INTENT_PARAM_USE_PRIVACY_POLICY_2 = "https://www.gameclubusa.com/app_privacy_policy.html"; // Use the privacy policy page

    public static final String INTENT_PARAM_USE_STRATEGIES_URL = "file:///android_asset/help/{lang}/strategies.html"; // Use the strategies page

    public static final String INTENT_PARAM_USE_TICKETS_URL = "file:///android_asset/help/{lang}/ontickets.html"; // Use the tickets page

    private WebviewLayoutBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = WebviewLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.webview.getSettings().setJavaScriptEnabled(true);

        String url = null;
        final String intentDataUri = getIntent().getDataString();
        final Bundle extras = getIntent().getExtras();
        // Substitutes an empty Bundle so the lookups below need no null checks.
        final Bundle intentExtras = extras != null ? extras : new Bundle();

        // If called from external source via the custom scheme
        if (!TextUtils.isEmpty(intentDataUri)) {
            // find() accepts the scheme anywhere in the data string, and the group captures
            // everything after it; a data string of the scheme followed by an https address yields
            // that address.
            final Pattern p = Pattern.compile("syvavex.showweb://(.+)");
            final Matcher m = p.matcher(intentDataUri);
            // A captured value that is not http(s) leaves url null, so the extras are consulted
            // instead.
            if (m.find() && isWebUrl(m.group(1))) {
                url = m.group(1);
            }
        }

        if (!TextUtils.isEmpty(url)) {

            Log.i("Opening external url: " + url);
            binding.webview.loadUrl(url);
        } else if (intentExtras.containsKey(INTENT_PARAM_EXTERNAL_URL)) {

            // If the "url" extra is present but null or not http(s), nothing loads and the boolean
            // extras are never checked.
            final String externalUrl = intentExtras.getString(INTENT_PARAM_EXTERNAL_URL);
            if (externalUrl != null && isWebUrl(externalUrl)) {
                Log.i("Opening external url: " + externalUrl);
                binding.webview.loadUrl(externalUrl);
            }
        } else {

            // Flags are checked in this fixed order and the first true one wins; with both the
            // terms and rules flags set, only terms loads.
            if (intentExtras.getBoolean(INTENT_PARAM_USE_TERMS_URL, false)) {
                url = String.format(INTENT_PARAM_USE_TERMS_URL, getString(R.string.locale));
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY, false)) {
                url = INTENT_PARAM_USE_PRIVACY_POLICY;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_PRIVACY_POLICY_2, false)) {
                url = INTENT_PARAM_USE_PRIVACY_POLICY_2;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_START_PLAY_URL, false)) {
                url = INTENT_PARAM_USE_START_PLAY_URL;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_RULES_URL, false)) {
                url = INTENT_PARAM_USE_RULES_URL;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_STRATEGIES_URL, false)) {
                url = INTENT_PARAM_USE_STRATEGIES_URL;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_HELP_URL, false)) {
                url = INTENT_PARAM_USE_HELP_URL;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_HELP_SHORT_URL, false)) {
                url = INTENT_PARAM_USE_HELP_SHORT_URL;
            } else if (intentExtras.getBoolean(INTENT_PARAM_USE_TICKETS_URL, false)) {
                url = INTENT_PARAM_USE_TICKETS_URL;
            }

            // With no flag set, url stays null and the WebView is left empty.
            if (url != null) {
                url = url.replace("{lang}", getString(R.string.locale));

                binding.webview.loadUrl(url);
            }
        }

        // Installed after the initial loadUrl calls. Returning true means the activity handled the
        // navigation itself; returning false lets the WebView load it.
        binding.webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A substring match that applies to pages of any origin; the branch order matters
                // because an address matching several names takes the first branch.
                if (url.contains("contact_us.html")) {

                    Intent intent = new Intent(WebViewActivity.this, ContactUsActivity.class);
                    startActivity(intent);
                    return true;
                } else if (url.contains("ladder.html") && isAssetUrl(url)) {

                    final HTTPClient client = HTTPClient.Companion.getInstance();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.games.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), client.getUser(), client.getSession())));
                    startActivity(intent);
                    return true;
                } else if (url.contains("forum.html") && isAssetUrl(url)) {

                    final HTTPClient client = HTTPClient.Companion.getInstance();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.games.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s", Game.getInstance().getGameId(), client.getUser(), client.getSession())));
                    startActivity(intent);
                    return true;
                } else if (url.endsWith("gtc99.html")) {

                    // The gtc99 page is replaced by a server terms page in the locale, loaded in
                    // this same WebView.
                    url = "https://www.games.example/cgi-bin/termsandcond.plx?lang=" + getString(R.string.locale);
                    binding.webview.loadUrl(url);
                    return true;
                } else if (url.contains("send_mail.html")) {

                    final HTTPClient client = HTTPClient.Companion.getInstance();

                    // Without a logged-in user, an error dialog is shown and no message is
                    // prepared.
                    if (TextUtils.isEmpty(client.getUser())) {
                        MessageBox.show(WebViewActivity.this, R.string.error, "You need to login before you can invite a friend.");
                    } else {
                        // Reads the per-locale referral template, replaces {user_login} with the
                        // login, and shares it as HTML through ACTION_SEND. try-with-resources
                        // closes the stream.
                        try (InputStream is = getAssets().open("help/" + getString(R.string.locale) + "/refer_message.txt")) {
                            String email = InputStreamUtils.toString(is).replaceAll("\\{user_login\\}", client.getUser());
                            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email));
                            emailIntent.setType("text/html");
                            startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            MessageBox.show(WebViewActivity.this, R.string.error,"No mail application found.");
                        } catch (Exception e) {
                            MessageBox.show(WebViewActivity.this, R.string.error, "Cannot send mail.");
                        }
                    }

                    // Returns true in both branches, so the WebView never loads send_mail.html
                    // itself.
                    return true;
                } else if (url.contains("privacy_policy.html")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(INTENT_PARAM_USE_PRIVACY_POLICY));
                    startActivity(intent);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Accepts only http and https, ignoring case; a string without a scheme parses to a null
     * scheme and is rejected.
     */
    private static boolean isWebUrl(String url) {
        final String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean isAssetUrl(String url) {
        return url.startsWith("file:///android_asset/");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the binding reference once the activity is destroyed.
        binding = null;
    }

    public void cancelButtonClick(View v) {

        // Closes the activity directly, without walking back through WebView history as the back
        // button does.
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back moves through pages visited inside the WebView first, and only leaves the activity
        // when there is no history left.
        if (binding.webview.canGoBack()) {

            binding.webview.goBack();
        } else {

            super.onBackPressed();
        }
    }

    @Override
    public boolean isAuthorizationRequires() {
        // Returns false, so this screen is not marked as needing a logged-in user; pages that need
        // a login, such as the referral mail, check for it themselves.
        return false;
    }
}
