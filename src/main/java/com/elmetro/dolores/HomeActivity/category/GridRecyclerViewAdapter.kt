/*
 * Shows category cards in a RecyclerView, loading each card's thumbnail with Picasso and its name
 * into a reused view holder. Taps are reported through the onItemClick callback. Callers set data
 * and onItemClick, and the adapter only reads them while binding and on clicks.
 */
package com.elmetro.dolores.HomeActivity.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmetro.dolores.R
import com.squareup.picasso.Picasso

class GridRecyclerViewAdapter : RecyclerView.Adapter<GridRecyclerViewAdapter.ItemViewHolder>() {

    /**
     * Assigning a new list does not notify the adapter; the caller must call a notify method for
     * the view to refresh.
     */
    var data: List<CategoryCardItem> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.inflate_category_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * This must be assigned before any card is tapped, because reading a lateinit property before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var onItemClick: ((CategoryCardItem) -> Unit)

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // Picasso loads the image asynchronously into the holder's ImageView, which may be a
        // recycled view.
        Picasso.get().load(data[position].imageURL).into(holder.image)
        holder.title.text = data[position].category
        holder.playListID = data[position].playListId
        // The listener is reset on every bind, so a recycled view reports the item it was last
        // bound to.
        holder.itemView.setOnClickListener{
            onItemClick.invoke(data[position])
        }
    }


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val title: TextView = itemView.findViewById(R.id.title)
        /**
         * Holds the playlist id of the bound card and is overwritten on each bind.
         */
        var playListID: String = ""
    }
}
