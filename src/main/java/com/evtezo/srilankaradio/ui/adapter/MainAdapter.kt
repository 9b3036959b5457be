/*
 * Shows stations in a RecyclerView, binding each row's name, round Glide-loaded logo, favorite
 * heart animation and offline marker. addData replaces the backing list and makes it the displayed
 * one. The Filter matches names on a worker thread, and publishResults swaps in the matches on the
 * main thread. Row and heart taps go to the optional callbacks, and a heart tap first flips the
 * station's isFavorite in place. showFavorite is read at bind time, so a change only shows once
 * rows are rebound.
 */
package com.evtezo.srilankaradio.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evtezo.srilankaradio.R
import com.evtezo.srilankaradio.data.model.Station
import com.evtezo.srilankaradio.databinding.StationCellBinding
import java.util.ArrayList

class MainAdapter(
    private val stations: ArrayList<Station>
) : RecyclerView.Adapter<MainAdapter.DataViewHolder>(), Filterable {

    /**
     * The list rows are drawn from; it starts empty, so getItemCount is 0 until addData or a
     * filter result arrives.
     */
    private var filteredStations = ArrayList<Station>()
    var showFavorite = true
    var onItemClick: ((Station) -> Unit)? = null
    var onFavoriteClick: ((Station) -> Unit)? = null

    inner class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val binding: StationCellBinding = StationCellBinding.bind(itemView)

        fun bind(station: Station) {
            binding.textViewName.text = station.name

            Glide.with(binding.imageViewLogo.context)
                .load("http://radioapp.example/radio_app/radio_app/img/uploads/event/${station.image}")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .into(binding.imageViewLogo)

            // INVISIBLE rather than GONE keeps the heart's space, so rows keep the same layout
            // whether or not favorites are shown.
            binding.lottieHeart.visibility = if (showFavorite) View.VISIBLE else View.INVISIBLE

            binding.lottieHeart.speed = 3f
            // Holders are recycled, so progress is reset before the check; otherwise a row that
            // last showed a favorite would keep a filled heart. Progress 1 shows the animation's
            // end frame.
            binding.lottieHeart.progress = 0f
            if (station.isFavorite == "y") {
                binding.lottieHeart.progress = 1f
            }

            // Both branches set visibility and alpha, so a dimmed logo from a recycled inactive
            // row never carries over.
            if (!station.isActive) {
                binding.imageViewError.visibility = View.VISIBLE
                binding.imageViewLogo.alpha = 0.5f
            } else {
                binding.imageViewError.visibility = View.GONE
                binding.imageViewLogo.alpha = 1f
            }

            // The listener is set again on each bind and captures this station. It plays forward
            // (speed 1) to fill the heart or backward (speed -1) to empty it, then passes the
            // already mutated station on.
            binding.lottieHeart.setOnClickListener {

                if (station.isFavorite == "y") {
                    station.isFavorite = "n"
                    binding.lottieHeart.speed = -1f
                    binding.lottieHeart.playAnimation()
                } else {
                    station.isFavorite = "y"
                    binding.lottieHeart.speed = 1f
                    binding.lottieHeart.playAnimation()
                }
                onFavoriteClick?.invoke(station)
            }
            binding.root.setOnClickListener {
                onItemClick?.invoke(station)
            }
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MainAdapter.DataViewHolder {
        return DataViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.station_cell, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        // The position indexes filteredStations, not stations, so with a filter active position 0
        // is the first match.
        holder.bind(filteredStations[position])
    }

    override fun getItemCount(): Int = filteredStations.size

    fun addData(list: List<Station>) {
        // The filter reads stations on its own thread
        synchronized(stations) {
            stations.clear()
            stations.addAll(list)
        }
        // filteredStations and stations become the same list object here, so any active filter is
        // dropped and every station shows.
        filteredStations = stations
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null query is treated as empty and yields the full list. Otherwise the match
                // is a case-insensitive substring of the name, so "fm" matches "Sun FM".
                // This runs on the filter's thread: the result reaches filteredStations only in
                // publishResults, on the main thread.
                val query = constraint?.toString() ?: ""
                val result = if (query.isEmpty()) {
                    stations
                } else synchronized(stations) {
                    val resultList = ArrayList<Station>()
                    // constraint is non-null here, since query is only non-empty when constraint
                    // was given.
                    for (station in stations.filter { it.name.contains(constraint!!, ignoreCase = true) }) {
                        resultList.add(station)
                    }
                    resultList
                }
                return FilterResults().also { it.values = result }
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // A null results value falls back to an empty list, so nothing is shown.
                filteredStations = results?.values as ArrayList<Station>? ?: ArrayList()
                notifyDataSetChanged()
            }
        }
    }
}
