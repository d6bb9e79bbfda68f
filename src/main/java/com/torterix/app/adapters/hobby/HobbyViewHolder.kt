/*
 * Draws one hobby chip and keeps its look in step with the model's isSelected flag. bind sets the
 * icon and name, installs a tap handler that flips isSelected when selection is allowed, and then
 * calls checkSelected. checkSelected maps the flag to a background, a text colour and an icon
 * tint.
 */
package com.torterix.app.adapters.hobby

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torterix.app.R
import com.torterix.app.model.profile.Hobby
import com.squareup.picasso.Picasso

class HobbyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val name: TextView = itemView.findViewById(R.id.name)
    val container: View = itemView.findViewById(R.id.container)
    val selectedBg: Int = R.drawable.hobby_bg_selected
    val unselectedBg: Int = R.drawable.hobby_bg

    fun bind(hobby: Hobby, canSelect: Boolean = false) {
        // icon is preferred over image. With neither, resource 0 clears any picture a recycled
        // view still holds.
        when {
            hobby.icon != null -> {
                Picasso.get().load(hobby.icon).into(icon)
            }
            hobby.image != null -> {
                Picasso.get().load(hobby.image).into(icon)
            }
            else -> {
                icon.setImageResource(0)
            }
        }
        name.text = hobby.name
        container.setOnClickListener {
            if (canSelect) {
                hobby.isSelected = !hobby.isSelected
                checkSelected(hobby)
            }
        }
        // With selection off, the model itself is marked selected, so every hobby shows the
        // selected style.
        if (!canSelect) {
            hobby.isSelected = true
        }
        checkSelected(hobby)
    }

    /**
     * Both branches set all three properties, so a reused view never keeps the previous hobby's
     * style. SRC_IN tints only the icon's opaque pixels.
     */
    fun checkSelected(hobby: Hobby) {
        if (hobby.isSelected) {
            container.setBackgroundResource(selectedBg)
            name.setTextColor(itemView.context.getColor(R.color.white))
            icon.setColorFilter(itemView.context.getColor(R.color.white), PorterDuff.Mode.SRC_IN)
        } else {
            container.setBackgroundResource(unselectedBg)
            name.setTextColor(itemView.context.getColor(R.color.black))
            icon.setColorFilter(itemView.context.getColor(R.color.primary_color), PorterDuff.Mode.SRC_IN)
        }
    }

}
