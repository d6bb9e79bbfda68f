/*
 * Fills one active-user item: the picture through setPp, the name, and an online indicator.
 */
package com.torterix.app.adapters.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.auth.Profile
import com.torterix.app.tools.setPp

class ActiveUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val img=itemView.findViewById<ImageView>(R.id.img)
    val name=itemView.findViewById<TextView>(R.id.name)
    val indicator=itemView.findViewById<View>(R.id.indicator)
    fun bind(data:Profile){
        img.setPp(data)
        name.text=data.name
        // online is compared with true, so both false and null hide the indicator. INVISIBLE keeps
        // its space, so the layout does not shift.
        if (data.online==true){
            indicator.visibility=View.VISIBLE
        }else{
            indicator.visibility=View.INVISIBLE
        }
    }
}
