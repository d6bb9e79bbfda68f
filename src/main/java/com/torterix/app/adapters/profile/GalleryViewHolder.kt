/*
 * Fills one gallery cell either from a drawable resource ID or from a URL loaded by Picasso. The
 * argument type picks the overload.
 */
package com.torterix.app.adapters.profile

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.squareup.picasso.Picasso

class GalleryViewHolder(itemView : View): RecyclerView.ViewHolder(itemView) {
    val img=itemView.findViewById<ImageView>(R.id.img)
    fun bind(img:Int){
        this.img.setImageResource(img)
    }

    fun bind(image: String) {
        Picasso.get().load(image).into(img);
    }
}
