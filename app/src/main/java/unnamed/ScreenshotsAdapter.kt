/*
 * Shows each screenshot url in an ImageView row, loaded with Coil's load extension; the inflated
 * item_screenshot root must itself be an ImageView, or the cast fails.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.api.load
import com.veltaza.kosherapp.R

/**
 * The app's screenshots, one image per url.
 */
class ScreenshotsAdapter(private val screenshots: ArrayList<String>) : RecyclerView.Adapter<ScreenshotsAdapter.ScreenshotHolder>() {

    override fun getItemCount(): Int = screenshots.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotHolder =
        ScreenshotHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_screenshot, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ScreenshotHolder, position: Int) {
        // A new Coil load on a recycled view replaces its previous request, so the holder shows
        // its new url's image.
        holder.image.load(screenshots[position])
    }

    class ScreenshotHolder(val image: ImageView) : RecyclerView.ViewHolder(image)
}
