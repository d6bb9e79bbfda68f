/*
 * Shows the conversation list and filters it by the other participant's name. originalData keeps
 * the full list and data holds the rows on screen. The Filter builds a result list in
 * performFiltering and hands it to publishResults, which replaces data and redraws. shortTime
 * formats a message time as a 24-hour hour:minute string for the rows.
 */
package com.torterix.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.interfaces.Listener
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.MessageDialog

import java.util.Calendar
import java.util.Date

class MessageListAdapter : RecyclerView.Adapter<MessageListViewHolder>(), Filterable {

    /**
     * The rows currently shown, replaced by each filter result.
     */
    var data: List<MessageDialog>? = null
    /**
     * The unfiltered source list; it must be set before a non-empty query is filtered.
     */
    var originalData: List<MessageDialog>? = null
    /**
     * Receives the tapped conversation through onDone.
     */
    var listener: Listener<MessageDialog>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.message_list_item_view,
            parent,
            false
        )
        return MessageListViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageListViewHolder, position: Int) {
        val data = data?.get(position)
        holder.bind(data!!)
        holder.itemView.setOnClickListener { listener?.onDone(data) }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun getFilter(): Filter {
        // The current profile is read once when getFilter is called, not on every filtering run.
        val user = User.current
        val profile = user?.profile()
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val search = constraint.toString()
                // An empty query returns originalData itself, so data ends up pointing at the same
                // list.
                val resultList = if (search.isEmpty()) {
                    originalData
                } else {
                    val filterList = mutableListOf<MessageDialog>()
                    originalData!!.forEach {
                        // The name matched is that of the participant who is not the current
                        // profile. Both sides are lowercased, so "ay" matches "Ayşe".
                        if (it.user1?._id == profile?._id) {
                            if (it.user2?.name?.lowercase()?.contains(search.lowercase()) == true)
                                filterList.add(it)
                        } else {
                            if (it.user1?.name?.lowercase()?.contains(search.lowercase()) == true)
                                filterList.add(it)
                        }
                    }
                    filterList
                }
                // data is set only in publishResults, which runs on the main thread before
                // notifyDataSetChanged.
                val filterResults = FilterResults()
                filterResults.values = resultList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // A cast that fails leaves data null, which shows zero rows.
                data = results?.values as? List<MessageDialog>
                notifyDataSetChanged()
            }
        }
    }

}

/**
 * Returns null for a null date; otherwise uses the default calendar and zero-pads both fields, so
 * 9:05 becomes "09:05".
 */
internal fun shortTime(date: Date?): CharSequence? {
    if (date == null)
        return null

    val calendar = Calendar.getInstance()
    calendar.time = date
    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    val min = calendar.get(Calendar.MINUTE)
    return String.format("%02d:%02d", hour, min)
}
