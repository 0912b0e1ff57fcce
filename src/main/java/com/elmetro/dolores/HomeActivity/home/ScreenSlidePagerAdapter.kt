/*
 * Splits the elements list into pages of four and creates one card fragment per page. Assigning
 * elements recomputes pageCount; mutating the list in place does not.
 */
package com.elmetro.dolores.HomeActivity.home

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.elmetro.dolores.CardElements
import kotlin.properties.Delegates

class ScreenSlidePagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private var elementCount = 0
    lateinit var onClickCallback: (CardElements) -> Unit
    var pageCount = 0

    // Each page shows up to four elements
    var elements: ArrayList<CardElements> by Delegates.observable(arrayListOf()) { _, _, newValue ->
        elementCount = newValue.count()
        if ((newValue.count() % 4) != 0){
            pageCount = (newValue.count()/4) + 1
        } else {
            pageCount = (newValue.count() / 4)
        }
    }

    override fun getItemCount(): Int {
        return pageCount
    }

    override fun createFragment(position: Int): Fragment {
        return ScreenSlidePageFragment(
            if (position <= pageCount - 2) {
                elements.subList(position * 4, (position + 1) * 4)
            } else {
                elements.subList(position * 4, elements.size)
            },
            onClickCallback
        )
    }

}
