package com.elmetro.dolores.PlaylistActivity

import android.support.v4.media.MediaMetadataCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.elmetro.dolores.R

import java.util.concurrent.TimeUnit

/**
 * Adapter for a playlist's tracks; each row shows title, duration and a like toggle, and reports
 * clicks and toggles to the listener.
 */
class PlaylistRecyclerViewAdapter : RecyclerView.Adapter<PlaylistRecyclerViewAdapter.ItemViewHolder>() {

    /**
     * Rows are read by index while binding. After replacing or changing this list, call a notify
     * method so the rows redraw.
     */
    var data = mutableListOf<MediaMetadataCompat>()

    // Click callback for an item, must be set before it is read
    lateinit var onItemClick: (View, MediaMetadataCompat) -> Unit

    //Interface for listeners
    interface PlaylistListener{
        fun onClickListener(view: View, song: MediaMetadataCompat)
        fun onSongLikeToggleListener(liked: Boolean, song: MediaMetadataCompat)
    }

    //Variable storing Listener
    protected var listener: PlaylistListener? = null

    // Updating Listener
    fun setPlaylistListener(listener: PlaylistListener){
        this.listener = listener
    }

    // Creating viewholder of our rec view
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.trackTitle)
        val duration : TextView = itemView.findViewById(R.id.duration)
        val likeBtn: ToggleButton = itemView.findViewById(R.id.likeBtn)
    }

    //Creating viewholder for every item of our rec view passing layout file for item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.inflate_playlist_item, parent, false)
        return ItemViewHolder(view)
    }

    //Total number of items in list
    override fun getItemCount() = data.size

    //setting data to viewholder
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        //Setting item title
        holder.title.text = data[position].getString(MediaMetadataCompat.METADATA_KEY_TITLE)

        // Duration is stored in seconds, not milliseconds. For example, 3725 is shown as 01:02:05.
        val seconds = data[position].getLong(MediaMetadataCompat.METADATA_KEY_DURATION)

        // Setting item duration
        holder.duration.text = String.format(
            "%02d:%02d:%02d",
            TimeUnit.SECONDS.toHours(seconds),
            TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.SECONDS.toHours(seconds)
                ),
            TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.SECONDS.toMinutes(seconds)
                )
        )

        // Detach the listener of a recycled holder so setting the state does not report a toggle
        holder.likeBtn.setOnCheckedChangeListener(null)

        //Setting item's toggle button state for liking song
        holder.likeBtn.isChecked = data[position].getRating(MediaMetadataCompat.METADATA_KEY_RATING).hasHeart()
        // The drawable is set here because the change listener is detached and won't update it
        // during binding.
        if(holder.likeBtn.isChecked) {
            holder.likeBtn.setBackgroundResource(R.drawable.ic_like_filled)
        } else {
            holder.likeBtn.setBackgroundResource(R.drawable.ic_like)
        }
        // This is attached only after the state is set, so only user toggles reach the listener.
        holder.likeBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) buttonView.setBackgroundResource(R.drawable.ic_like_filled) else buttonView.setBackgroundResource(R.drawable.ic_like)
            // Nothing is reported when no listener has been set.
            listener?.onSongLikeToggleListener(isChecked, data[position])
        }

        //Setting OnClickListener on whole item
        holder.itemView.setOnClickListener {
            listener?.onClickListener(it, data[position])
        }

    }
}
