/*
 * Shows a list of top-up methods, one inflated row per entry including null entries, and reports a
 * row tap to the listener with that row's method. A null entry is bound as a blank row whose click
 * listener is removed.
 */
package com.priravik.priravik.feature.kaspro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.priravik.struct.KasproTopUpMethod

internal class KasproTopUpMethodAdapter(
        private val items: List<KasproTopUpMethod?>,
        private val callbacks: OnMethodSelectedListener?
) : RecyclerView.Adapter<KasproTopUpMethodAdapter.MethodViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MethodViewHolder {
        return MethodViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_kaspro_top_up_method, parent, false))
    }

    override fun onBindViewHolder(holder: MethodViewHolder, position: Int) {
        // Recycled holders keep their old state, so the null branch clears the listener and the
        // text; the icon is left as it was.
        items.getOrNull(position)?.let {
            // With no callbacks given, taps do nothing.
            holder.root.setOnClickListener { v ->
                callbacks?.onMethodSelected(it)
            }
            // Every method shows the internet banking icon (the server's icon URL is not loaded here).
            holder.icon.setImageResource(R.drawable.ic_kaspro_internet_banking)
            holder.text.text = it.title
        } ?: run {
            holder.root.setOnClickListener(null)
            holder.text.text = null
        }
    }

    override fun getItemCount(): Int = items.size

    interface OnMethodSelectedListener {
        fun onMethodSelected(item: KasproTopUpMethod)
    }

    class MethodViewHolder : RecyclerView.ViewHolder {
        val root: View
        val icon: ImageView
        val text: TextView

        constructor(itemView: View) : super(itemView) {
            // Views are looked up once per holder and reused on every bind.
            root = itemView.findViewById(R.id.llRoot)
            icon = itemView.findViewById(R.id.ivIcon)
            text = itemView.findViewById(R.id.tvText)
        }
    }
}
