/*
 * Draws a home profile card and plays a Lottie animation when either the blur area or the love
 * button is tapped. Both handlers follow the same rule: if the animation is idle, start a single
 * play at double speed; otherwise resume it.
 */
package com.torterix.app.adapters.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.torterix.app.R
import com.torterix.app.model.auth.Profile
import com.torterix.app.tools.setPp

class ProfileViewHolder (itemView : View): RecyclerView.ViewHolder(itemView){
    val img=itemView.findViewById<ImageView>(R.id.img)
    val name=itemView.findViewById<TextView>(R.id.name)
    val love=itemView.findViewById<View>(R.id.love)
    val blurView: ImageView = itemView.findViewById(R.id.blur)
    val blurParent=itemView.findViewById<View>(R.id.blur_parent)

    val lottieAnimationView=itemView.findViewById<LottieAnimationView>(R.id.lottieAnimationView)

    fun bind(data: Profile){
        img.setPp(data)
        // A null age leaves the text ending in a comma and a space. With age 25, the text is the
        // name followed by ", 25".
        name.text="${data.name}, ${data.age ?: ""}"

        blurParent.setOnClickListener {

            // playAnimation starts from the beginning, while resumeAnimation continues from the
            // current progress. A repeatCount of 0 means the animation runs once.
            if(!lottieAnimationView.isAnimating){
                lottieAnimationView.visibility=View.VISIBLE
                lottieAnimationView.repeatCount = 0;
                // Animation speed
                lottieAnimationView.speed = 2.0f
                lottieAnimationView.playAnimation()
            }else{
                lottieAnimationView.resumeAnimation()
            }

       }
        love.setOnClickListener {
            if(!lottieAnimationView.isAnimating){
                lottieAnimationView.visibility=View.VISIBLE
                lottieAnimationView.repeatCount = 0;
                // Animation speed
                lottieAnimationView.speed = 2.0f
                lottieAnimationView.playAnimation()
            }else{
                lottieAnimationView.resumeAnimation()
            }
        }
    }

}
