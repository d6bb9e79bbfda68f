/*
 * Fills one gift row: the price text from the gift's value and the picture loaded by Picasso.
 */
package com.torterix.app.adapters.gift

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.message.Gift
import com.squareup.picasso.Picasso

class GiftViewHolder(itemView :View) : RecyclerView.ViewHolder(itemView) {
    val image=itemView.findViewById<ImageView>(R.id.img)
    val price:TextView=itemView.findViewById(R.id.price)

    fun bind(gift:Gift){
        // The value goes through a string template, so a value of 50 shows as "50".
        price.text="${gift.value}"
        // Picasso loads gift.image asynchronously into the view.
        Picasso.get().load(gift.image).into(image)
    }
}
