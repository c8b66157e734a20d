/*
 * Binds a list of title and URL pairs into link rows of a RecyclerView. Each row's text is built
 * by putting the URL and title into a string resource and parsing the result as HTML. A row is
 * hidden when either value is null or empty, or when binding it throws. A null list yields zero
 * rows.
 */
package com.priravik.priravik.feature.about

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.tools.StringExtension
import app.databinding.LinkItemBinding
import extensions.gone
import extensions.visible
import links.LinkMovementHelper
import model.AboutLink
import movement.LinkMovementMethodProvider

class AboutLinksAdapter(private val items: List<AboutLink>?) : RecyclerView.Adapter<AboutLinksAdapter.LinkViewHolder>() {
    inner class LinkViewHolder(val binding: LinkItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
        val binding =
            LinkItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LinkViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        kotlin.runCatching {
            // For an out-of-range position, getOrNull gives null, so title and url are null and
            // the row is hidden.
            val item  = items?.getOrNull(position)
            val ctx = holder.binding.link.context
            with (holder.binding.link) {
                val title = item?.title
                val url = item?.url
                if (title.isNullOrEmpty() || url.isNullOrEmpty()) {
                    gone()
                } else {
                    // Holders are recycled and may have been hidden by an earlier bind, so
                    // visibility is restored here.
                    visible()
                    if (LinkMovementHelper.shouldEnableMovement(ctx)) {
                        movementMethod = LinkMovementMethodProvider.get()
                    }
                    // The URL fills the first format argument and the title the second.
                    text = StringExtension.fromHtml(String.format(ctx.getString(R.string.link_fmt), url, title))
                }
            }
        }.onFailure {
            // Any exception while binding, such as from formatting or HTML parsing, hides the row
            // instead of propagating.
            holder.binding.link.gone()
        }
    }
}
