/*
 * Drives a vertical list. Its first row shows promoted apps over a downloaded background, and each
 * later row shows one category's top apps in a horizontal inner list. Each bind replaces the inner
 * RecyclerView's layout manager and adapter. The view holder forwards app taps and "more" taps to
 * the AppsClickListener given at construction. Row positions map to category indexes by
 * subtracting one, both when binding and when handling clicks.
 */
package unnamed

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoaderBuilder
import coil.request.LoadRequestBuilder
import coil.target.Target
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.data.api.content.response.PromotedApps

class PopularAdapter(data: ArrayList<Categories.Category>,
                     promotedApps: PromotedApps?,
                     private val mClickListener: AppsClickListener,
                     activity: Activity) :
        RecyclerView.Adapter<PopularAdapter.PopularViewHolder>() {

    /**
     * Read by loadBackground and bindPromotedRow each time the header binds; a value set through
     * setPromotedApps shows at the header's next bind.
     */
    private var promotedApps: PromotedApps? = null
    var headerViewType: Int = 0
    val itemViewType: Int = 1

    var categories: ArrayList<Categories.Category> = ArrayList()

    init {
        this.categories = data
        this.promotedApps = promotedApps
    }

    // The first row is the promoted header, the rest are categories
    override fun getItemCount(): Int = categories.size + 1


    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            headerViewType
        else
            itemViewType
    }

    override fun onBindViewHolder(holder: PopularViewHolder, position: Int) {
        // Stored so the "more" click listener, which is set once in the holder's init, can find
        // this row's category later.
        holder.currentPosition = position
        when {
            holder.itemViewType == headerViewType -> {
                loadBackground(holder)
                bindPromotedRow(holder)
            }
            holder.itemViewType == itemViewType -> {
                // Rows after the header start at 1, so with three categories, position 2 reads
                // categories[1].
                holder.titleView?.text = categories[position-1].title
                bindCategoryApps(holder, position-1, false)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopularViewHolder {
        return when (viewType) {
            headerViewType -> PopularViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.popular_items_header, parent, false))
            itemViewType -> PopularViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.popular_items, parent, false))
            else -> PopularViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.popular_items, parent, false))
        }
    }

    /**
     * Coil target that acts only on success; on start or error, the card keeps whatever background
     * it already had.
     */
    class BackgroundCallback(private val view: CardView) : Target {
        override fun onStart(placeholder: Drawable?) {
        }

        override fun onError(error: Drawable?) {
        }

        override fun onSuccess(result: Drawable) {
            view.background = result
        }
    }

    fun loadBackground(holder: PopularViewHolder) {
        holder.cardView?.let { view ->
            val imageLoader = ImageLoaderBuilder(view.context).build()
            // A new image loader is built on every header bind, and if promotedApps or its
            // background is null, null is passed as the request data.
            val request = LoadRequestBuilder(view.context, imageLoader.defaults)
                .data(promotedApps?.background)
                .target(BackgroundCallback(view))
                .build()
            imageLoader.load(request)
        }
    }

    fun bindCategoryApps(holder: PopularViewHolder, position: Int, isPromoted: Boolean)
    {
        // Replacing the layout manager and adapter on every bind keeps a recycled holder from
        // showing the apps of its previous row.
        holder.innerRecycler.layoutManager = LinearLayoutManager(holder.innerRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        // Here position is already the category index, and onBindViewHolder always passes false
        // for isPromoted.
        val recyclerAdapter =  AppsAdapter(categories[position].top, holder, isPromoted)
        holder.innerRecycler.adapter = recyclerAdapter
    }

    fun setPromotedApps(promotedApps: PromotedApps)
    {
        this.promotedApps = promotedApps
    }
    fun bindPromotedRow(holder: PopularViewHolder)
    {
        holder.innerRecycler.layoutManager = LinearLayoutManager(holder.innerRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        val recyclerAdapter =  PromotedAppsAdapter(promotedApps, holder)
        holder.innerRecycler.adapter = recyclerAdapter
    }

    inner class PopularViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AppViewListener {
        var currentPosition: Int = 0
        /**
         * cardView, titleView and moreView are used only through ?., so a layout may lack them;
         * innerRecycler is typed non-null, so both layouts need popular_rv_inner.
         */
        val cardView = itemView.findViewById<CardView>(R.id.cardView)
        val innerRecycler: RecyclerView = itemView.findViewById(R.id.popular_rv_inner)
        val titleView = itemView.findViewById<TextView>(R.id.title)
        val moreView = itemView.findViewById<TextView>(R.id.more)

        init {
            moreView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Subtracting one turns the stored row position into the category index, and
                    // the title passed along is the text currently shown in the row.
                    mClickListener
                            .onAppSelected(categories[currentPosition - 1].id, titleView?.text.toString())
                }
            })
        }
        /**
         * Forwards the tapped view and app unchanged to the outer click listener; this holder is
         * the listener handed to both inner adapters.
         */
        override fun bindApp(view: View, app: AppsList) {
            mClickListener.onAppsItemClick(view, app)
        }

    }
}
