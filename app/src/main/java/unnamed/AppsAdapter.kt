/*
 * Shows a list of AppsList entries as RecyclerView rows inflated from item_app, loading each image
 * with Coil and filling the title and owner text. Taps on a row's image or on its topAppOwner view
 * go to the AppViewListener with the tapped view and that row's entry. The flat flag removes the
 * card's corner radius.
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
import com.veltaza.kosherapp.data.api.content.response.AppsList

class AppsAdapter(
        private val items: ArrayList<AppsList>,
        private val listener: AppViewListener,
        private val flat: Boolean
) : RecyclerView.Adapter<AppsAdapter.AppViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Runs for each row that comes into view and again when a holder is reused. flat is fixed for
     * the whole adapter, so every card either gets radius 0 or keeps the radius from item_app.
     */
    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = items[position]
        holder.setAppId(app.id)
        holder.setImageUrl(app.image)
        holder.setBackgroundUrl(app.background)

        // Coil fetches the image asynchronously and sets it on the ImageView once it arrives.
        holder.image.load(app.image)
        holder.title.text = app.title
        holder.owner.text = app.owner
        if (flat) holder.card.radius = 0F
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
     * lets item_app's layout params apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view)
    }

    /**
     * inner, so the click listeners in init can read the adapter's items and listener.
     */
    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: CardView = itemView.findViewById(R.id.card)
        val image: ImageView = itemView.findViewById(R.id.game_image)
        val title: TextView = itemView.findViewById(R.id.game_title)
        /**
         * owner text is shown in the view with id game_title2.
         */
        val owner: TextView = itemView.findViewById(R.id.game_title2)

        init {
            // adapterPosition is read at click time, not at creation, because each holder is
            // reused for different rows; a tap while the holder has no position is ignored.
            image.setOnClickListener { view -> items.getOrNull(adapterPosition)?.let { listener.bindApp(view, it) } }
            itemView.findViewById<TextView>(R.id.topAppOwner).setOnClickListener { view -> items.getOrNull(adapterPosition)?.let { listener.bindApp(view, it) } }
        }

        fun setAppId(appId: Int) {

        }
        fun setImageUrl(imageUrl: String?) {

        }
        fun setBackgroundUrl(backgroundUrl: String) {

        }
    }
}
