/*
 * Shows a slide's picture, preferring the remote image and falling back to a bundled resource.
 */
package com.torterix.app.adapters.intro

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.intro.Slider
import com.squareup.picasso.Picasso

class IntroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val img=itemView.findViewById<ImageView>(R.id.img)
    fun bind(slider: Slider){
        // A null or empty image uses tem_image. If that is also null, resource 0 leaves the view
        // without a drawable.
        if (slider.image.isNullOrEmpty()){
            img.setImageResource(slider.tem_image?:0)
        }else{
            Picasso.get().load(slider.image).into(img)
        }
    }
}
