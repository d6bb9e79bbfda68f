/*
 * Shows a list of gifts as RecyclerView rows inflated from item_gift. GiftViewHolder draws each
 * row, and a tap on a row passes that row's Gift to listener's onDone.
 */
package com.torterix.app.adapters.gift

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.message.Gift

class GiftAdapter : RecyclerView.Adapter<GiftViewHolder>() {
    var listener: Listener<Gift>? = null

    /**
     * Null counts as zero rows. Binding reads it with !!, which holds because RecyclerView only
     * binds positions below getItemCount.
     */
    var list: List<Gift>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        return GiftViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false))
    }

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        holder.bind(list!![position])

        holder.itemView.setOnClickListener {
            listener?.onDone(list!![position])
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }
}
