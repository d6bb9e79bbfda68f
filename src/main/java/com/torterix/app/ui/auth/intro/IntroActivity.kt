/*
 * Runs onboarding slides fetched through AuthViewModel. The root view stays hidden behind a
 * loading indicator until the callback arrives, and only a non-null list builds the pager.
 * initSlider wires the ViewPager2, its indicator, a peeking page transform and the next and login
 * buttons. setupFotSlider keeps the title, description and button label in step with the current
 * page on every page change.
 */
package com.torterix.app.ui.auth.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.torterix.app.R
import com.torterix.app.adapters.intro.IntroAdapter
import com.torterix.app.databinding.ActivityIntroBinding
import com.torterix.app.model.intro.Slider
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.auth.account_select.AccountSelectActivity
import com.torterix.app.ui.auth.login.LoginActivity
import com.torterix.app.ui.base.LoadingActivity
import kotlin.math.abs

class IntroActivity : LoadingActivity() {
    lateinit var binding: ActivityIntroBinding
    var list: List<Slider> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getData()
    }

     /**
      * If the callback returns null, the root becomes visible again but initSlider never runs, so
      * the pager and buttons stay unwired.
      */
     fun getData(){
        val model = AuthViewModel()
        model.setup(this)
        binding.root.visibility = View.GONE
        showLoading()
        model.getSliders {
            binding.root.visibility = View.VISIBLE
            hideLoading()
            if(it !=null){
                list = it
                initSlider()
            }
        }
    }

    fun setupFotSlider(){
        // With no slides there is nothing to show.
        val current = list.getOrNull(binding.rvSlider.currentItem) ?: return
        binding.title.text = current.name
        binding.desc.text = current.desc
        // The last index is size-1; with three slides, page 2 gets the final label and pages 0 and
        // 1 the continue label.
        if(binding.rvSlider.currentItem == list.size-1){
            binding.next.text = "Kayıt Ol"
        }else{
            binding.next.text = "Devam Et"
        }
    }

     fun initSlider()
     {
         val adapter = IntroAdapter()
         adapter.list = list
         binding.rvSlider.adapter = adapter
         binding.rvSlider.orientation = ViewPager2.ORIENTATION_HORIZONTAL
         // One page kept laid out on each side lets the neighbours show at the edges.
         binding.rvSlider.offscreenPageLimit = 1
         binding.rvSlider.registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
             override fun onPageSelected(position: Int) {
                 super.onPageSelected(position)
                 setupFotSlider()
             }
         })

         binding.indicatorView.setSliderWidth(25f)
         binding.indicatorView.setSliderHeight(25f)
         binding.indicatorView.setupWithViewPager(binding.rvSlider)


         val nextItemVisibleWidth = resources.getDimension(R.dimen.viewpager_next_item_visible);
         val currentItemHorizontalMargin = resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin)
         // Each neighbour is pulled inward by the visible width plus the margin, so part of it
         // shows beside the current page.
         val pageWidth = nextItemVisibleWidth + currentItemHorizontalMargin
         // Shift neighbouring pages inward so they peek in, and shrink them vertically
         binding.rvSlider.setPageTransformer { page, position ->
             page.translationX = -pageWidth * position

             // Position 0 keeps full height, ±1 scales to 0.75 and ±2 to 0.5.
             page.scaleY = 1 - (0.25f * abs(position))
         }
         binding.rvSlider.addItemDecoration(HorizontalMarginItemDecoration(this, R.dimen.viewpager_current_item_horizontal_margin))

         binding.next.setOnClickListener{
             // On the last page the button opens account selection and clears the task; on any
             // other page it moves one page forward.
             if(binding.rvSlider.currentItem == list.size-1){
                 startActivity(Intent(this, AccountSelectActivity::class.java))
                 finishAffinity()
             }else{
                 binding.rvSlider.currentItem = binding.rvSlider.currentItem+1
             }
         }


         binding.linearLayout5.setOnClickListener {
             startActivity(Intent(this, LoginActivity::class.java))
             finishAffinity()
         }

         // Fills the texts for the first page at once instead of waiting for a page-change
         // callback.
         setupFotSlider()
    }


}
