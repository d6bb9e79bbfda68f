/*
 * Lists hobbies and binds each with the shared canSelect flag. HobbyViewHolder uses that flag to
 * decide whether taps toggle selection or every hobby is shown as selected.
 */
package com.torterix.app.adapters.hobby

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.profile.Hobby

class HobbyAdapter : RecyclerView.Adapter<HobbyViewHolder>() {
    var data: List<Hobby> = emptyList()
    var canSelect: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HobbyViewHolder {
        // The view is inflated with no parent, so the root's layout_ attributes are not applied
        // against the RecyclerView.
        return HobbyViewHolder(View.inflate(parent.context, R.layout.item_hobby, null))
    }

    override fun onBindViewHolder(holder: HobbyViewHolder, position: Int) {
        holder.bind(data[position], canSelect)

    }

    override fun getItemCount(): Int {
        return data.size
    }
}
