/*
 * Fills one conversation row for the participant other than the current user: picture, name, last
 * message preview and time, an unread badge and an online dot. Both visibility changes are set in
 * every branch, since a recycled row keeps the state of its previous binding.
 */
package com.torterix.app.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.MessageDialog
import com.torterix.app.tools.setPp

class MessageListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val img = itemView.findViewById<ImageView>(R.id.img)
    val name = itemView.findViewById<TextView>(R.id.name)
    val indicator = itemView.findViewById<View>(R.id.indicator)
    val lastMessage = itemView.findViewById<TextView>(R.id.last_message)
    val lastMessageTime = itemView.findViewById<TextView>(R.id.last_message_time)
    val unreadCount = itemView.findViewById<TextView>(R.id.unread_count)

    fun bind(data: MessageDialog) {
        val user = User.current
        // If user1 is the current user the row shows user2, otherwise user1.
        val otherUser = if (data.user1?._id == user?._id) data.user2 else data.user1
        img.setPp(otherUser)
        name.text = otherUser?.fullName()
        lastMessage.text = data.lastMessage?.fineMessage()
        lastMessageTime.text = shortTime(data.lastMessage?.createdAt)
        // A null count is treated as zero. The badge's parent is made INVISIBLE rather than GONE,
        // so the row keeps its space.
        if ((data.unreadCount ?: 0) > 0) {
            (unreadCount.parent as ViewGroup).visibility = View.VISIBLE
            unreadCount.text = data.unreadCount.toString()
        } else {
            (unreadCount.parent as ViewGroup).visibility = View.INVISIBLE
        }
        if (otherUser?.online == true)
            indicator.visibility = View.VISIBLE
        else
            indicator.visibility = View.INVISIBLE
    }

}
