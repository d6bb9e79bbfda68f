/*
 * Lists profiles as active-user items drawn by ActiveUserViewHolder. A tap passes that row's
 * Profile to listener's onDone.
 */
package com.torterix.app.adapters.profile

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.Profile

class ActiveUserAdapter : RecyclerView.Adapter<ActiveUserViewHolder>() {
    var data:List<Profile>?=null
    var listener: Listener<Profile>?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveUserViewHolder {
        return ActiveUserViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.active_user_item_view,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ActiveUserViewHolder, position: Int) {
        // data is null only when getItemCount returns 0, and then no bind runs, so the !! below
        // holds.
        val profile=data?.get(position)
        holder.bind(profile!!)
        // The listener is read at tap time, so setting it after binding still takes effect. The
        // profile is captured when the row is bound.
        holder.itemView.setOnClickListener {
            listener?.onDone(profile)
        }
    }

    override fun getItemCount(): Int {
        return data?.size?:0
    }

}
