/*
 * Renders a chat conversation as a list whose rows use different layouts for own and other users'
 * text, image and gift messages, plus one shared layout for system and coin notices.
 * getItemViewType classifies each message by its flags and by comparing its sender id with
 * senderId. onCreateViewHolder turns that type into a layout, and onBindViewHolder fills the row
 * through MessageViewHolder and attaches the click callbacks. messages and senderId are plain
 * properties, so assigning them does not refresh the list on its own.
 */
package com.torterix.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.message.Message

class MessageAdapter : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * A null list gives zero rows.
     */
    var messages: List<Message>? = null
    /**
     * Compared with each message's sender id to pick the right-hand (own) or left-hand side; when
     * both ids are null the message counts as own.
     */
    var senderId: String? = null
    var onMessageClick: ((Message) -> Unit)? = null
    var onMessageLongClick: ((Message) -> Unit)? = null
    var onSendClick: ((Message) -> Unit)? = null

    /**
     * The view type codes returned by getItemViewType; types 7 and 8 inflate the same system
     * layout.
     */
    val senderTextType = 1
    val receiverTextType = 2
    val senderImageType = 3
    val receiverImageType = 4
    val senderGiftType = 5
    val receiverGiftType = 6
    var systemCoinType = 7
    var systemMessageType = 8

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val layout = if (viewType == senderTextType)
            R.layout.item_message_right
        else if (viewType == receiverTextType)
            R.layout.item_message_left
        else if (viewType == senderImageType)
            R.layout.item_message_right_image
        else if (viewType == receiverImageType)
            R.layout.item_message_left_image
        else if (viewType == senderGiftType)
            R.layout.item_message_right_gift
        else if (viewType == receiverGiftType)
            R.layout.item_message_left_gift
        else if (viewType == systemCoinType || viewType == systemMessageType)
            R.layout.item_message_system_coin
        else 0
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // Deleted and blocked messages are checked before image, so they get the placeholder text;
        // for example, a deleted own image message gets type 1 and is bound with bindText. Gift
        // messages without an image fall through to bindText in the gift layout.
        val message = messages?.get(position)
        if (message?.deleted == true) {
            holder.bindText(message)
        } else if (message?.bloked == true) {
            holder.bindText(message)
        } else if (message?.image != null) {
            holder.bindImage(message)
        } else if (message?.systemMessage == true) {
            holder.bindSystem(message)
        } else if (message?.coinMessage == true) {
            holder.bindSystem(message)
        } else {
            holder.bindText(message!!)
        }

        // The callbacks are read when the tap happens, so assigning a new callback later works
        // without rebinding rows.
        holder.itemView.setOnClickListener { onMessageClick?.invoke(message) }
        // send is found only in layouts that contain that view, so most rows get no send listener.
        holder.send?.setOnClickListener { onSendClick?.invoke(message) }
        holder.itemView.setOnLongClickListener {
            onMessageLongClick?.invoke(message)
            // Returning true consumes the long press so it is handled as a long click only.
            true
        }
    }

    /**
     * Order of checks: coin, then system, then side, then gift before image. A gift or image
     * message that is deleted or blocked drops to the plain text type of its side; for example, a
     * blocked gift from another user returns 2 instead of 6.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages?.get(position)
        if (message?.coinMessage == true) {
            return systemCoinType
        }
        if (message?.systemMessage == true) {
            return systemMessageType
        }
        val mine = message?.sender?._id == senderId
        if (mine) {
            if (message?.gift != null) {
                return if (message.deleted == true) senderTextType
                else if (message.bloked == true) senderTextType
                else senderGiftType
            }
            if (message?.image != null) {
                return if (message.deleted == true) senderTextType
                else if (message.bloked == true) senderTextType
                else senderImageType
            }
            return senderTextType
        } else {
            if (message?.gift != null) {
                return if (message.deleted == true) receiverTextType
                else if (message.bloked == true) receiverTextType
                else receiverGiftType
            }
            if (message?.image != null) {
                return if (message.deleted == true) receiverTextType
                else if (message.bloked == true) receiverTextType
                else receiverImageType
            }
            return receiverTextType
        }
    }

    override fun getItemCount(): Int {
        return messages?.size ?: 0
    }

}
