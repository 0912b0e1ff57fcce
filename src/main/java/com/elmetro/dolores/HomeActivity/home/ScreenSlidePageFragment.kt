/*
 * Renders one pager page holding up to four instrument cards from its list, and reports card
 * clicks through the callback it was built with. onCreateView hides all four cards, then fills
 * slot n from the n-th element and shows it, so on a short page the unused slots stay invisible.
 * Each filled card carries its element's title as its content description, which onClickListener
 * later uses to find the element again.
 */
package com.elmetro.dolores.HomeActivity.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.elmetro.dolores.CardElements
import com.elmetro.dolores.R
import com.squareup.picasso.Picasso

class ScreenSlidePageFragment(private val list: List<CardElements>, private val onClickCallback: (CardElements) -> Unit): Fragment() {

    // Android recreates a restored page through this constructor; the pager's adapter then drops
    // that empty page and creates its pages anew from the elements.
    constructor() : this(emptyList(), {})

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.inflate_viewpager_fragment, container, false)
        // Cards start invisible so slots without an element stay hidden; the click listener is
        // attached whether or not the slot gets filled.
        val card1 = view.findViewById<CardView>(R.id.card1).apply {
            visibility = View.INVISIBLE
            setOnClickListener { onClickListener(it) }
        }
        val card1Image: ImageView = view.findViewById(R.id.imageView1)
        val card1Title: TextView = view.findViewById(R.id.textView1)
        val card2 = view.findViewById<CardView>(R.id.card2).apply {
            visibility = View.INVISIBLE
            setOnClickListener { onClickListener(it) }
        }
        val card2Image: ImageView = view.findViewById(R.id.image2)
        val card2Title: TextView = view.findViewById(R.id.title2)
        val card3 = view.findViewById<CardView>(R.id.card3).apply {
            visibility = View.INVISIBLE
            setOnClickListener { onClickListener(it) }
        }
        val card3Image: ImageView = view.findViewById(R.id.image3)
        val card3Title: TextView = view.findViewById(R.id.title3)
        val card4 = view.findViewById<CardView>(R.id.card4).apply {
            visibility = View.INVISIBLE
            setOnClickListener { onClickListener(it) }
        }
        val card4Image: ImageView = view.findViewById(R.id.image4)
        val card4Title: TextView = view.findViewById(R.id.title4)

        // i counts filled slots and only grows inside a branch, so after four elements no branch
        // matches and any fifth or later element is skipped.
        var i = 0
        list.forEach {
            when(i){
                0 -> {
                    // fit() scales the image to the ImageView's laid-out size, so Picasso waits
                    // until layout before loading.
                    Picasso.get().load(it.imageUrl).fit().into(card1Image)
                    card1Title.text = it.title
                    card1.visibility = View.VISIBLE
                    // The title serves as the card's key for the click lookup and is also what
                    // accessibility services read out.
                    card1.contentDescription = it.title
                    i += 1
                }
                1 -> {
                    Picasso.get().load(it.imageUrl).fit().into(card2Image)
                    card2Title.text = it.title
                    card2.visibility = View.VISIBLE
                    card2.contentDescription = it.title
                    i += 1
                }
                2 -> {
                    Picasso.get().load(it.imageUrl).fit().into(card3Image)
                    card3Title.text = it.title
                    card3.visibility = View.VISIBLE
                    card3.contentDescription = it.title
                    i += 1
                }
                3 -> {
                    Picasso.get().load(it.imageUrl).fit().into(card4Image)
                    card4Title.text = it.title
                    card4.visibility = View.VISIBLE
                    card4.contentDescription = it.title
                    i += 1
                }
            }
        }
        return view
    }

    // The clicked card is identified by its content description, which holds the element title
    fun onClickListener(view: View) {
        // Matching is by title, so if two elements share a title, the first of them in the list is
        // passed for either card.
        val element = list.firstOrNull { it.title == view.contentDescription.toString() }
        onClickCallback(element!!)
    }

}
