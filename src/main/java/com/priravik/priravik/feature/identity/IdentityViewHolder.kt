/*
 * Binds one identity form row: a title with an optional red asterisk, plus an icon, subtitle,
 * fading and card tap state that all depend on completion. Taps go through the companion's
 * dispatchClick, which reports the holder's position at tap time to the listener.
 */
package com.priravik.priravik.feature.identity

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import extensions.setVisible
import app.model.AuthResponse

class IdentityViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        val layoutRes = R.layout.item_identity

        private fun dispatchClick(
            callbacks: IdentityAdapter.OnItemClickListener?,
            v: IdentityViewHolder,
            item: IdentityAdapterItem,
            view: View
        ) {
            // adapterPosition is read when the tap happens, so it reflects moves since binding; it
            // can be RecyclerView.NO_POSITION while the row is being removed.
            callbacks?.onItemClick(v.adapterPosition, item)
        }
    }

    private val rootView: View = itemView
    private val cardRoot: CardView = itemView.findViewById(R.id.cvRoot)
    private val titleView: TextView = itemView.findViewById(R.id.tvTitle)
    private val subtitleView: TextView = itemView.findViewById(R.id.tvSubtitle)
    private val iconView: AppCompatImageView = itemView.findViewById(R.id.ivIcon)

    /**
     * The span covers the asterisk's single character, from 0 to 1. It is appended only when
     * isRequired is exactly true, and a null title leaves just the asterisk or empty text.
     */
    private fun buildTitle(context: Context, item: IdentityAdapterItem): CharSequence {
        val title = SpannableString(item.title ?: "")
        val required = SpannableString("*")
        required.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.RedColor)),
            0,
            1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return TextUtils.concat(
            title,
            if (item.isRequired == true) required else ""
        )
    }

    fun bind(
        context: Context,
        item: IdentityAdapterItem,
        callbacks: IdentityAdapter.OnItemClickListener?
    ) {
        // The listener is reattached on every bind, so a recycled card reports its current item.
        cardRoot.setOnClickListener { dispatchClick(callbacks, this, item, it) }
        titleView.text = buildTitle(context, item)
        // A null pair or a null flag falls through to the open branch.
        val isCompleted = item.isCompleted?.first
        if (isCompleted == true) {
            iconView.setImageResource(R.drawable.ic_check_circle)
            titleView.alpha = 0.5f
            subtitleView.alpha = 0.5f
            subtitleView.text = item.isCompleted?.second
            subtitleView.setVisible(!item.isCompleted?.second.isNullOrEmpty())

            // A completed row stays tappable only with the EditTypeKind edit type; any other type,
            // including null, disables the card.
            val isClickable = item.editType == AuthResponse.FormSection.EditType.EditTypeKind
            cardRoot.isClickable = isClickable
            cardRoot.isFocusable = isClickable
            cardRoot.isEnabled = isClickable
        } else {
            iconView.setImageResource(R.drawable.goto_button)
            titleView.alpha = 1.0f
            subtitleView.alpha = 1.0f
            subtitleView.text = item.subtitle
            subtitleView.setVisible(!item.subtitle.isNullOrEmpty())

            // These flags are reset here because a recycled card may come from a disabled
            // completed row.
            cardRoot.isClickable = true
            cardRoot.isFocusable = true
            cardRoot.isEnabled = true
        }
    }
}
