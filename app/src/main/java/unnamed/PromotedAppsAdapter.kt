/*
 * Shows the entries of PromotedApps.promotedData as view_game_item rows in a RecyclerView. Binding
 * copies each entry's id, image and background into the holder, loads the image with Coil and
 * fills the title and owner texts. Taps on the image or the details text pass the row's current
 * entry to AppViewListener.bindApp.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import coil.api.load
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.PromotedApps

class PromotedAppsAdapter(private val mPromotedApps: PromotedApps?, private val mOnClickListener: AppViewListener) : RecyclerView.Adapter<PromotedAppsAdapter.PromotedAppViewHolder>() {

    override fun getItemCount(): Int {
        // A null holder object or an empty list gives 0 rows, so onBindViewHolder is only called
        // when promotedData has entries.
        return if (mPromotedApps != null && mPromotedApps.promotedData.isNotEmpty()) mPromotedApps.promotedData.size else 0
    }

    override fun onBindViewHolder(holder: PromotedAppViewHolder, position: Int) {
        // Relies on the non-zero count from getItemCount, which is only possible when
        // mPromotedApps is non-null.
        val promotedApps = mPromotedApps?.promotedData!![position]

        holder.appId = promotedApps.id
        holder.imageUrl = promotedApps.image
        holder.background = promotedApps.background

        // Reset on every bind so each row has square corners, whatever the layout sets.
        holder.card.radius = 0f
        holder.gameImage.load(promotedApps.image)
        holder.gameTitle.text = promotedApps.title
        holder.gameSubtitle.text = promotedApps.owner
    }

    /**
     * The second argument is the view type, not a position; every row uses the same layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): PromotedAppViewHolder {
        return PromotedAppViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.view_game_item, viewGroup, false))
    }

    inner class PromotedAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var appId: Int = 0
        var imageUrl: String? = null
        /**
         * Set on the first bind; reading it before a bind throws.
         */
        lateinit var background: String
        var gameImage: ImageView = itemView.findViewById(R.id.game_image)
        var gameTitle: TextView = itemView.findViewById(R.id.game_title)
        var gameSubtitle: TextView = itemView.findViewById(R.id.game_title2)
        var card: CardView = itemView.findViewById(R.id.card)

        /**
         * Listeners are set once per holder. They look up the entry by adapterPosition at click
         * time, so a recycled holder reports the row it currently shows; a holder with no
         * position ignores the tap.
         */
        init {
            gameImage.setOnClickListener { view -> mPromotedApps!!.promotedData.getOrNull(adapterPosition)?.let { mOnClickListener.bindApp(view, it) } }

            itemView.findViewById<TextView>(R.id.gameDetails).setOnClickListener { view -> mPromotedApps!!.promotedData.getOrNull(adapterPosition)?.let { mOnClickListener.bindApp(view, it) } }

        }

    }
}
