/*
 * Lists profiles as home cards drawn by ProfileViewHolder. A tap on a card passes its Profile to
 * listener's onDone.
 */
package com.torterix.app.adapters.profile

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile

class ProfileAdapter : RecyclerView.Adapter<ProfileViewHolder>() {
    /**
     * Null means zero cards. Binding asserts non-null, which holds because bind only runs for
     * positions below getItemCount.
     */
    var data: List<Profile>? = null
    var listener: Listener<Profile>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        return ProfileViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.home_profile_item_view,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val profile = data?.get(position)
        holder.bind(profile!!)
        // Only the item root reports taps here. Inner views with their own click listeners, such
        // as those set in ProfileViewHolder, consume their own clicks.
        holder.itemView.setOnClickListener {
            listener?.onDone(profile)
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }
}
