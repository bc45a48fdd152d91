/*
 * Shows a star rating dialog with submit and cancel buttons, configured by the nested Builder,
 * whose fields use zero to mean "not set" for colour resources. build() hands the Builder itself
 * to the dialog, and onCreate inflates the layout, then reads the Builder's text, colour and
 * callback fields. The rating bar listener stores the latest rating, and the submit click compares
 * it with the threshold, fires the matching callbacks, opens the store link on success and may
 * dismiss. The binding exists only from onCreate on, so nothing may touch it earlier.
 */
package com.syvavex.base.ui.dialogs

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RatingBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.databinding.AlertDialogRatingBinding

class RatingDialog(context: Context, private val builder: Builder) : AlertDialog(context),
    RatingBar.OnRatingBarChangeListener {
    
    private var _binding: AlertDialogRatingBinding? = null
    /**
     * Throws NullPointerException if read before onCreate has assigned _binding.
     */
    private val binding get() = _binding!!
    
    private var rating: Float = 0F
    private var thresholdPassed = true
    /**
     * Copied once at construction, so changing builder.threshold after build() has no effect,
     * unlike the other Builder fields, which are read in onCreate.
     */
    private var threshold: Int = builder.threshold
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        _binding = AlertDialogRatingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }
    
    private fun init() {
        setText()
        // Resolves the theme's colorAccent; setTextColor uses typedValue.data as the positive
        // button's default text colour.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        setTextColor(typedValue)
        
        // Builder colour fields hold resource ids, so zero skips the override and leaves the
        // layout's own background.
        if (builder.positiveBackgroundColor != 0) binding.dialogRatingButtonPositive.setBackgroundResource(
            builder.positiveBackgroundColor
        )
        if (builder.negativeBackgroundColor != 0) binding.dialogRatingButtonNegative.setBackgroundResource(
            builder.negativeBackgroundColor
        )
        
        if (builder.ratingBarColor != 0) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // Fails with ClassCastException if the progress drawable is not a LayerDrawable;
                // layers 2 and 1 get the star colour, layer 0 the background colour.
                val stars = binding.dialogRatingRatingBar.progressDrawable as LayerDrawable
                stars.getDrawable(2).setColorFilter(
                    ContextCompat.getColor(context, builder.ratingBarColor),
                    PorterDuff.Mode.SRC_ATOP
                )
                stars.getDrawable(1).setColorFilter(
                    ContextCompat.getColor(context, builder.ratingBarColor),
                    PorterDuff.Mode.SRC_ATOP
                )
                
                // Falls back to R.color.gray only when a star colour was given, because this whole
                // block is skipped when ratingBarColor is zero.
                val ratingBarBackgroundColor: Int =
                    if (builder.ratingBarBackgroundColor != 0) builder.ratingBarBackgroundColor else R.color.gray
                
                stars.getDrawable(0).setColorFilter(
                    ContextCompat.getColor(context, ratingBarBackgroundColor),
                    PorterDuff.Mode.SRC_ATOP
                )
            } else {
                val stars = binding.dialogRatingRatingBar.progressDrawable
                if (stars != null) {
                    DrawableCompat.setTint(
                        stars,
                        ContextCompat.getColor(context, builder.ratingBarColor)
                    )
                }
            }
        }
        binding.dialogRatingRatingBar.onRatingBarChangeListener = this
        
        setOnClickListener()
    }
    
    private fun setOnClickListener() {
        binding.dialogRatingButtonPositive.setOnClickListener {
            // Example with the default threshold 1: a rating of 0.5 fails and 1.0 passes; rating
            // starts at 0 until the listener reports a change.
            if (rating >= threshold) {
                thresholdPassed = true
                builder.ratingThresholdClearedCallback?.invoke(
                    this@RatingDialog, rating, thresholdPassed
                )
                openPlaystore(getContext())
                dismiss()
            } else {
                // On failure the dialog stays open, unless ratingDialogCallback is set below.
                thresholdPassed = false
                builder.ratingThresholdFailedCallback?.invoke(
                    this@RatingDialog, rating, thresholdPassed
                )
            }
            // Runs after either branch, so when set it also closes the dialog after a failed
            // rating, and on success dismiss() is called a second time.
            if (builder.ratingDialogCallback != null) {
                builder.ratingDialogCallback!!.invoke(rating, thresholdPassed)
                dismiss()
            }
        }
        binding.dialogRatingButtonNegative.setOnClickListener { dismiss() }
    }
    
    private fun setTextColor(typedValue: TypedValue) {
        // Applied to the message view, which shows builder.title; a zero value uses
        // R.color.text_black.
        var colorId = if (builder.titleTextColor != 0) ContextCompat.getColor(
            context, builder.titleTextColor
        ) else ContextCompat.getColor(context, R.color.text_black)
        binding.dialogRatingMessage.setTextColor(colorId)
        
        colorId = if (builder.positiveTextColor != 0) ContextCompat.getColor(
            context, builder.positiveTextColor
        ) else typedValue.data
        binding.dialogRatingButtonPositive.setTextColor(colorId)
        
        colorId = if (builder.negativeTextColor != 0) ContextCompat.getColor(
            context, builder.negativeTextColor
        ) else ContextCompat.getColor(context, R.color.gray)
        binding.dialogRatingButtonNegative.setTextColor(colorId)
    }
    
    private fun setText() {
        // The title view always shows a fixed string, while the Builder's title goes to the
        // message view.
        binding.dialogRatingTitle.text = context.getString(R.string.RateOurAppTitle)
        binding.dialogRatingMessage.text = builder.title
        binding.dialogRatingButtonPositive.text =
            context.getString(R.string.submit)
        binding.dialogRatingButtonNegative.text =
            context.getString(R.string.MB_CANCEL)
    }
    
    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        // Any change, including one not made by the user, enables submit and overwrites the stored
        // rating.
        binding.dialogRatingButtonPositive.isEnabled = true
        this.rating = ratingBar.rating
    }
    
    private fun openPlaystore(context: Context) {
        val uri = Uri.parse(builder.playstoreUrl)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT
            ).show()
        }
    }
    
    /**
     * Only some fields have setters here; background colours, threshold callbacks and the store
     * URL are internal and keep their defaults unless assigned directly inside the module.
     */
    class Builder(private val context: BaseActivity) {
        internal var drawable: Drawable? = null
        internal var titleTextColor = 0
        internal var positiveTextColor = 0
        internal var negativeTextColor = 0
        internal var ratingThresholdClearedCallback: ((RatingDialog, Float, Boolean) -> Unit)? = null
        internal var ratingThresholdFailedCallback: ((RatingDialog, Float, Boolean) -> Unit)? = null
        internal var ratingDialogCallback: ((Float, Boolean) -> Unit)? = null
        internal var title: String? = null
        internal var ratingBarColor = 0
        internal var negativeBackgroundColor = 0
        internal var positiveBackgroundColor = 0
        internal var ratingBarBackgroundColor = 0
        /**
         * Minimum rating, compared with >=, that counts as passing on submit.
         */
        internal var threshold = 1
        internal var playstoreUrl =
            "market://details?id=" + context.packageName
        
        fun threshold(threshold: Int): Builder {
            this.threshold = threshold
            return this
        }
        
        fun title(title: String?): Builder {
            this.title = title
            return this
        }
        
        fun icon(drawable: Drawable?): Builder {
            this.drawable = drawable
            return this
        }
        
        fun titleTextColor(titleTextColor: Int): Builder {
            this.titleTextColor = titleTextColor
            return this
        }
        
        fun positiveButtonTextColor(positiveTextColor: Int): Builder {
            this.positiveTextColor = positiveTextColor
            return this
        }
        
        fun negativeButtonTextColor(negativeTextColor: Int): Builder {
            this.negativeTextColor = negativeTextColor
            return this
        }
        
        /**
         * Despite the name, this callback runs on the submit click, receiving the rating and the
         * pass flag, and causes a dismiss.
         */
        fun onRatingChanged(ratingDialogCallback: ((Float, Boolean) -> Unit)?): Builder {
            this.ratingDialogCallback = ratingDialogCallback
            return this
        }
        
        fun ratingBarColor(ratingBarColor: Int): Builder {
            this.ratingBarColor = ratingBarColor
            return this
        }
        
        /**
         * Only constructs the dialog, so the caller must still call show(), which triggers
         * onCreate and init.
         */
        fun build(): RatingDialog {
            return RatingDialog(
                context, this
            )
        }
    }
    
}
