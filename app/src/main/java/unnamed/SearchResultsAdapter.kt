/*
 * Shows a list of AppsList entries in a RecyclerView, one snp_discover row per entry. Each holder
 * looks up its image, title, body and download button once. onBindViewHolder then fills those
 * views from the entry at that position and loads the image string through Coil. A tap on the
 * image or the button passes the view and the entry at the current position to the
 * AppViewListener. isLast records whether the most recently bound row was the final one.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.api.load

import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.AppsList

import java.util.ArrayList

/**
 * The list is read directly on every bind and click, so changes to it need a matching notify call
 * before they show.
 */
class SearchResultsAdapter(private val searchResults: ArrayList<AppsList>,
                           private val onClickListener: AppViewListener) :
    RecyclerView.Adapter<SearchResultsAdapter.AppViewHolder>() {

    /**
     * Each bind overwrites this, so it reflects the last position bound rather than what is on
     * screen.
     */
    var isLast = false
        private set

    override fun getItemCount(): Int {
        return searchResults.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.snp_discover, parent, false)
        return AppViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: AppViewHolder, i: Int) {
        val appInfo = searchResults[i]
        holder.setId(appInfo.id)
        holder.setImage(appInfo.image)
        holder.image.load(appInfo.image)
        holder.description.text = appInfo.description
        holder.title.text = appInfo.title
        holder.setBackground(appInfo.background)
        // Example: with 5 results, binding position 4 sets it true, and binding position 2
        // afterwards sets it back to false. Position 0 never counts, so a one-item list never sets
        // it true.
        isLast = i != 0 && i == searchResults.size - 1
    }

    inner class AppViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setId(id: Int) {

        }

        val image: ImageView
        fun setImage(icon: String?) {

        }

        fun setBackground(background: String) {

        }

        val title: TextView

        val description: TextView

        val downloadButton: Button

        /**
         * Lookups and listeners are set once per holder, and holders are reused across positions.
         * So each click reads adapterPosition at click time instead of capturing an index here; a
         * tap while the holder has no position is ignored.
         */
        init {
            image = itemView.findViewById(R.id.search_image)
            title = itemView.findViewById(R.id.search_title)
            description = itemView.findViewById(R.id.search_body)
            downloadButton = itemView.findViewById(R.id.download_button)
            downloadButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    searchResults.getOrNull(adapterPosition)?.let { onClickListener.bindApp(view, it) }
                }

            })
            image.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    searchResults.getOrNull(adapterPosition)?.let { onClickListener.bindApp(view, it) }
                }
            })
        }
    }

}
