/*
 * Shows intro slides, one IntroViewHolder per Slider in list. A null list gives zero pages, and
 * bind asserts non-null because it only runs for counted positions.
 */
package com.torterix.app.adapters.intro

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.intro.Slider

class IntroAdapter : RecyclerView.Adapter<IntroViewHolder>() {
    var list: List<Slider>?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IntroViewHolder {
        return IntroViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.intro_item_view, parent, false)
        )
    }

    override fun onBindViewHolder(holder: IntroViewHolder, position: Int) {
        holder.bind(list!![position])
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }
}
