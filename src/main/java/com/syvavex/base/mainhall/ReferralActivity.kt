/*
 * Shows a referral screen whose share button logs an analytics event and then opens the system
 * share sheet with a Firebase Dynamic Link. The link carries the current player taken from the
 * connection manager's TCP client, plus the Android and iOS identifiers from the raw JSON entry
 * whose android field equals this app's package name. The view binding exists only between
 * onCreate and onDestroy.
 */
package com.syvavex.base.mainhall

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.ShareReceiver
import com.syvavex.base.databinding.ActivityReferralBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter

class ReferralActivity : BaseActivity() {
    override fun isAuthorizationRequires(): Boolean = false

    companion object {
        private const val DOMAIN_PREFIXES = "https://share.example"
        private const val LINK = "https://www.portal.example/?pal="
    }

    private var _binding: ActivityReferralBinding? = null
    /**
     * Throws if read before onCreate or after onDestroy, because _binding is null outside that
     * span.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityReferralBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setOnClickListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    private fun setOnClickListener() {
        binding.shareButton.setOnClickListener {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString("share_open", "Click share button")
            // The event is logged before the link is built, so it is recorded even if link
            // creation then throws.
            firebaseAnalytics.logEvent("share_start", bundle)
            startShareReceiver()
        }
    }

    private fun startShareReceiver() {
        val link = createDeepUri()

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, link.toString())
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My referral's link")
        sendIntent.type = "text/plain"

        // SDK_INT above LOLLIPOP means API 22 or later, which is where the chooser gets an
        // IntentSender callback; older devices send the plain intent and report no picked target.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // The chooser notifies ShareReceiver about the target the user picked
            val receiver = Intent(this, ShareReceiver::class.java)
            // Request code 0 and the same receiver intent mean each share reuses one
            // PendingIntent.
            val pendingIntent = PendingIntent.getBroadcast(
                this, 0, receiver, PendingIntent.FLAG_IMMUTABLE
            )

            val shareIntent = Intent.createChooser(sendIntent, "Application", pendingIntent.intentSender)
            startActivity(shareIntent)
        } else {
            startActivity(sendIntent)
        }
    }

    private fun createDeepUri(): Uri {
        // Any null in this chain makes currentPlayer null, and LINK + null then appends the text
        // "null".
        val currentPlayer = connectManager.tcpClient?.dataProvider?.currentPlayer

        val listOfPackages = parseJson()!!
        var packageModel: PackageModel? = null
        // The first entry that matches wins, and later duplicates are ignored.
        for (pack in listOfPackages) {
            if (pack.android == application.packageName) {
                packageModel = pack
                break
            }
        }

        // With currentPlayer 42 the deep link is LINK followed by 42; packageModel!! throws if no
        // entry matched the package name.
        val dynamicLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(Uri.parse(LINK + currentPlayer))
            .setDomainUriPrefix(DOMAIN_PREFIXES)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(packageModel!!.android).build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder(packageModel.ios)
                    .setAppStoreId(packageModel.appStoreId)
                    .build()
            )
            .buildDynamicLink()

        return dynamicLink.uri
    }

    private fun parseJson(): Array<PackageModel>? {
        val gson = Gson()
        val jsonString = readJson()
        // Gson fills each PackageModel from a JSON array of objects, matching keys to constructor
        // field names.
        return gson.fromJson(jsonString, Array<PackageModel>::class.java)
    }

    /**
     * Decodes the raw resource as UTF-8 in 1024-char chunks; the finally block closes the stream
     * even if a read throws.
     */
    private fun readJson(): String {
        val inputStream = resources.openRawResource(R.raw.app_store_id)
        val writer = StringWriter()
        val buffer = CharArray(1024)
        try {
            val reader: Reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var n: Int
            // read returns -1 at end of stream, so only the first n chars of each chunk are
            // copied.
            while (reader.read(buffer).also { n = it } != -1) {
                writer.write(buffer, 0, n)
            }
        } finally {
            inputStream.close()
        }
        return writer.toString()
    }

    class PackageModel(val android: String, val ios: String, val appStoreId: String)
}
