/*
 * Serves a fixed list of fragments and matching titles to a ViewPager, reporting zero pages when
 * no fragment list is set.
 */
package com.torterix.app.tools

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(
    manager: FragmentManager,
    var fragments: List<Fragment>? = null,
    var titles: List<String>? = null
) : FragmentPagerAdapter(manager) {
    override fun getCount(): Int {
        return fragments?.size ?: 0
    }

    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // A null titles list gives an empty title.
        return titles?.get(position) ?: ""
    }
}
