/*
 * Shows a gallery from one of two sources: URL strings in images, or drawable resource IDs in
 * data. Whenever images is non-null it wins for the count, the binding and the taps, even when it
 * is empty.
 */
package com.torterix.app.adapters.profile

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.interfaces.Listener

class GalleryAdapter : RecyclerView.Adapter<GalleryViewHolder>() {
    var data:List<Int> = emptyList()
    /**
     * For example, setting images to an empty list while data holds three IDs gives zero items,
     * because data is then ignored.
     */
    var images:List<String>? = null
    var listener:Listener<Int>?=null
    var imageListener:Listener<String>?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        return GalleryViewHolder(View.inflate(parent.context,R.layout.item_gallery,null))
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        if (images != null) {
            holder.bind(images!![position])
        } else {
            holder.bind(data[position])
        }

        // A tap goes to imageListener with the URL, or to listener with the resource ID, matching the
        // source that was bound.
        holder.itemView.setOnClickListener {
            if (images != null) {
                imageListener?.onDone(images!![position])
            } else {
                listener?.onDone(data[position])
            }
        }
    }

    override fun getItemCount(): Int {
        // The count must follow the same source as bind, or positions would index the wrong list.
        return when {
            images != null -> images!!.size
            else -> data.size
        }
    }

}
