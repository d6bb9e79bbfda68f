/*
 * Binds one chat bubble. The view lookups are nullable because each layout holds only some of
 * these views, and the adapter decides which bind method to call.
 */
package com.torterix.app.adapters

import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.message.Message
import com.squareup.picasso.Picasso

class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val messageText: TextView? = view.findViewById(R.id.message)
    val timeText: TextView? = view.findViewById(R.id.time)
    val send: View? = view.findViewById(R.id.send)
    val messageImage: ImageView? = view.findViewById(R.id.img)

    fun bindText(message: Message) {
        // Blocked takes precedence over deleted; either replaces the text with a fixed notice.
        if (message.bloked == true) {
            messageText?.text = "Bu mesaj engellendi"
        } else if (message.deleted == true) {
            messageText?.text = "Bu mesaj silindi"
        } else {
            messageText?.text = message.message
        }
        // The time uses 24-hour hours and minutes.
        timeText?.text = DateFormat.format("HH:mm", message.fineDate).toString()
    }

    fun bindImage(message: Message) {
        // Picasso loads the image asynchronously into messageImage.
        Picasso.get().load(message.image).into(messageImage)
    }

    fun bindSystem(message: Message) {
        messageText?.text = message.message
        // A coin notice with a positive sendedCoin shows the coin count and hides send; a zero or
        // null amount shows send. Every other system message hides send.
        if (message.coinMessage == true) {
            if ((message.sendedCoin ?: 0) > 0) {
                send?.visibility = View.GONE
                messageText?.text = "${message.sendedCoin ?: 0} coin gönderildi"
            } else
                send?.visibility = View.VISIBLE
        } else
            send?.visibility = View.GONE
    }

}
