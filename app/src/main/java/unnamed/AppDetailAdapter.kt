/*
 * Shows one app's details as a fixed list of five rows: a header with icon, title, owner and
 * download button, then a screenshot strip, a collapsible description, version with date and time,
 * and either similar apps or an empty extra row. getItemViewType maps each position to a type,
 * onCreateViewHolder inflates a layout for that type, and onBindViewHolder fills the type's views
 * from app.data. One DetailViewHolder class serves every row, so each of its view fields stays
 * null where the layout lacks that view. The height fields live on the adapter and are shared by
 * all holders: binding the description measures expandedHeight, and collapse and expand animate
 * between it and collapsedHeight.
 */
package unnamed

import android.animation.ValueAnimator
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.App
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.managers.DownloadStatus
import com.veltaza.kosherapp.utils.HorizontalProgressView
import com.veltaza.kosherapp.view.activity.DetailActivity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Адаптер используемый для отображения информации о приложении.
 */
class AppDetailAdapter(val app: App,
                       val items: ArrayList<AppsList>,
                       val clickListener: AppViewListener,
                       val showExtra: Boolean
) :
    RecyclerView.Adapter<AppDetailAdapter.DetailViewHolder>() {

    /**
     * Fixed at ITEM_COUNT (5), one row per position 0 to 4, whatever the size of items, which only
     * feeds the similar-apps strip.
     */
    override fun getItemCount(): Int {
        return ITEM_COUNT
    }

    /**
     * With showExtra set, position 4 becomes TYPE_EXTRA (100), which has no layout case and no
     * bind case of its own. Any other position falls back to TYPE_DOWNLOAD.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_DOWNLOAD
            1 -> TYPE_SCREENSHOT
            2 -> TYPE_DESCRIPTION
            3 -> TYPE_TECH
            4 -> if (showExtra) TYPE_EXTRA else TYPE_SIMILAR
            else -> TYPE_DOWNLOAD
        }
    }

    /**
     * Each known type gets its own layout; any other type, TYPE_EXTRA included, gets empty_layout,
     * so that row shows nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailViewHolder {
        val view: View
        when (viewType) {
            TYPE_DOWNLOAD -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.detail_item_download, parent, false)

            TYPE_SCREENSHOT -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.detail_item_screenshot, parent, false)

            TYPE_DESCRIPTION -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.detail_item_description, parent, false)

            TYPE_TECH -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.detail_item_tech, parent, false)

            TYPE_SIMILAR -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.similar_items, parent, false)

            else -> view = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_layout, parent, false)
        }

        return DetailViewHolder(view)
    }

    /**
     * Dispatches on the holder's view type rather than the position, so a TYPE_EXTRA row binds
     * nothing.
     */
    override fun onBindViewHolder(holder: DetailViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_DOWNLOAD -> {

                holder.iconView?.let { view ->
                    val image = app.data?.image
                    // Builds a Coil request from the loader's defaults, with the app image as data
                    // and the icon view as target, and hands it to the loader.
                    val imageLoader = Coil.loader()
                    val request = LoadRequestBuilder(view.context, imageLoader.defaults)
                    request.data(image)
                    request.target(view)
                    imageLoader.load(request.build())
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name ties this icon to a shared-element transition under
                    // AppFlags.Keys.imageViewKey; the property exists only from Lollipop on.
                    holder.iconView?.transitionName = AppFlags.Keys.imageViewKey
                }

                holder.titleView?.text = app.data?.title
                holder.ownerView?.apply {
                    text = app.data?.owner
                }

                // Download state comes from the tracker's status LiveData, observed with the
                // hosting DetailActivity as lifecycle owner, so the button's context must be that
                // activity.
                holder.downloadButton?.let { button ->
                    val data = DownloadTracker.getInstance(button.context)
                    data?.statusLiveData?.let { liveData ->
                        // A rebound row replaces its earlier observer instead of adding another.
                        liveData.removeObservers(button.context as DetailActivity)
                        liveData.observe(button.context as DetailActivity,
                            object : Observer<DownloadStatus?> {
                                // A status whose applicationId matches this app swaps the button
                                // for the progress view and passes it the percent and the full
                                // status. The return leaves onChanged, so the fallback below is
                                // skipped. A null status, or one for another app, shows the button
                                // again and hides the progress view.
                                override fun onChanged(status: DownloadStatus?) {

                                    status?.let {
                                        if (it.applicationId == app.data?.id) {
                                            holder.downloadButton?.let { hideView(it) }
                                            holder.progressView?.let { showView(it) }
                                            holder.progressView?.setProgress(it.percent)
                                            holder.progressView?.setDownloadData(it)
                                            return
                                        }
                                    }

                                    holder.downloadButton?.let { showView(it) }
                                    holder.progressView?.let { hideView(it) }
                                }
                            })
                    }
                }
            }

            TYPE_SCREENSHOT -> bindScreenshots(holder, app.data?.screens)

            TYPE_DESCRIPTION -> {
                // Defaults to empty so its length can drive the expand check below.
                val description = app.data?.description ?: ""
                holder.descriptionView?.text = app.data?.description
                // Back to its full height, which a rebound row may have collapsed.
                holder.descriptionView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.descriptionView?.requestLayout()
                // Runs after the layout pass, so the height read here is the full wrapped height.
                // It is stored in the shared expandedHeight, and then the row animates down to
                // collapsedHeight.
                holder.descriptionView?.post(object : Runnable {

                    override fun run() {
                        val height = holder.descriptionView?.height

                        expandedHeight = height ?: throw NullPointerException()
                        holder.collapse()
                    }
                })

                // Over 80 characters shows the expand control; otherwise it is INVISIBLE and still
                // keeps its space in the layout.
                if (description.length > 80) {
                    holder.expandButton?.visibility = View.VISIBLE
                } else {
                    holder.expandButton?.visibility = View.INVISIBLE
                }
            }

            TYPE_TECH -> {
                holder.versionView?.text = app.data?.version
                val sdf = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
                // time is in seconds, and multiplying by 1000 gives the milliseconds Date expects:
                // 1500 seconds becomes 1500000 ms.
                val netDate = Date((app.data?.time?.toLong() ?: throw NullPointerException()) * 1000)
                holder.dateView?.text = sdf.format(netDate)

                // Same timestamp as the date row, formatted as 24-hour hours and minutes in the
                // default locale.
                val sdfTime = SimpleDateFormat("HH:mm", Locale.getDefault())
                val netTime = Date((app.data?.time?.toLong() ?: throw NullPointerException()) * 1000)
                holder.timeView?.text = sdfTime.format(netTime)
            }

            TYPE_SIMILAR -> bindSimilarApps(holder)
        }
    }

    /**
     * The holder is passed as the listener, so taps on similar apps go through its bindApp to
     * clickListener.
     */
    fun bindSimilarApps(holder: DetailViewHolder) {
        setHorizontalLayout(holder.screensList)
        holder.screensList?.adapter = AppsAdapter(items, holder, false)
    }

    /**
     * Throws when the row has no list view; both strip rows need one.
     */
    fun setHorizontalLayout(view: RecyclerView?){
        view ?: throw NullPointerException()
        view.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
    }

    /**
     * A null screenshot list throws before any adapter is set.
     */
    fun bindScreenshots(holder: DetailViewHolder, screenshots: ArrayList<String>?) {
        setHorizontalLayout(holder.screensList)

        val adapter = ScreenshotsAdapter(screenshots ?: throw NullPointerException())

        holder.screensList?.adapter = adapter
        // The count check stops rebinds from adding a second spacing decoration to a recycled
        // list.
        if (holder.screensList?.itemDecorationCount == 0) holder.screensList?.addItemDecoration(SpacingDecoration())
        holder.screensList?.setNestedScrollingEnabled(false)
    }

    /**
     * Implements AppViewListener so the nested similar-apps adapter can report clicks through it.
     */
    inner class DetailViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), AppViewListener {


        var screensList: RecyclerView? = null // screenshots
        var iconView: ImageView? = null
        var titleView: TextView? = null
        var ownerView: TextView? = null //владелец
        var descriptionView: TextView? = null
        var expandButton: TextView? = null
        var dateView: TextView? = null
        var timeView: TextView? = null
        var versionView: TextView? = null
        var downloadButton: Button? = null
        var progressView: HorizontalProgressView? = null


        init {
            // Screenshot and similar rows use different list ids; screensList ends up holding
            // whichever one the inflated layout has.
            screensList = itemView.findViewById(R.id.detail_screenshots_list)

            if (screensList == null)
                screensList = itemView.findViewById(R.id.detail_similar_list)

            iconView = itemView.findViewById(R.id.download_icon)
            titleView = itemView.findViewById(R.id.download_title)
            ownerView = itemView.findViewById(R.id.download_developer)
            descriptionView = itemView.findViewById(R.id.detail_app_description)
            expandButton = itemView.findViewById(R.id.detail_app_description_expand)
            versionView = itemView.findViewById(R.id.detail_tech_version)
            dateView = itemView.findViewById(R.id.detail_tech_date)
            timeView = itemView.findViewById(R.id.detail_tech_time)
            downloadButton = itemView.findViewById(R.id.download_button)
            progressView = itemView.findViewById(R.id.progress_view)

            try {
                downloadButton?.apply {
                    setOnClickListener {
                        // A tap passes the tapped view and app.data to clickListener.bindApp.
                        clickListener.bindApp(it, app.data ?: throw NullPointerException())
                    }
                }
            } catch (e: NullPointerException) {
            }

            if (descriptionView != null) {
                app.data?.description ?: throw NullPointerException()
            }

            // isSelected tracks the expanded state and starts as collapsed. The 90-character
            // visibility set here is later replaced by the 80-character check at bind time.
            expandButton?.apply {
                isSelected = false

                if ((app.data?.description?.length ?: throw NullPointerException()) > 90)
                    visibility = View.VISIBLE
                else
                    visibility = View.INVISIBLE

                setOnClickListener {

                    // Records the current line count on the adapter, where expand logs it.
                    this@AppDetailAdapter.lineCount = descriptionView?.lineCount ?: throw NullPointerException()

                    // Selected means expanded, so a tap collapses. Otherwise maxLines is lifted
                    // before the row grows, so the text can fill the full height. Either way the
                    // flag flips afterwards.
                    if (expandButton?.isSelected ?: throw NullPointerException()) {
                        collapse()
                    } else {
                        descriptionView?.maxLines = Int.MAX_VALUE
                        expand()
                    }

                    expandButton?.isSelected = (expandButton?.isSelected
                        ?: throw NullPointerException()).not()
                }
            }
        }

        fun expand() {
            AppLog.log("LINES", "  L = $lineCount")

            // Animates the layout height from collapsedHeight to the measured expandedHeight over
            // 500 ms, writing each frame's value back through layoutParams so the view lays out
            // again.
            val anim = ValueAnimator.ofInt(collapsedHeight, expandedHeight)

            anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {

                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val layoutParams = descriptionView?.layoutParams ?: throw NullPointerException()
                    layoutParams.height = valueAnimator.animatedValue as Int
                    (descriptionView ?: throw NullPointerException()).layoutParams = layoutParams
                }
            })
            anim.duration = 500
            anim.start()
        }

        fun collapse() {
            // Mirrors expand, going from expandedHeight down to collapsedHeight (52 px). The
            // bind-time call starts right after measuring, so a new row ends up collapsed.
            val anim = ValueAnimator.ofInt(expandedHeight, collapsedHeight)

            anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {

                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val layoutParams = descriptionView?.layoutParams ?: throw NullPointerException()


                    layoutParams.height = valueAnimator.animatedValue as Int
                    (descriptionView ?: throw NullPointerException()).layoutParams = layoutParams
                }
            })
            anim.duration = 500
            anim.start()

        }

        /**
         * Forwards clicks from the similar-apps adapter to the adapter's clickListener.
         */
        override fun bindApp(view: View, app: AppsList) {
            clickListener.bindApp(view, app)
        }
    }

    /**
     * Type codes returned by getItemViewType and matched when creating and binding; ITEM_COUNT
     * sets the number of rows.
     */
    companion object Companion {

        val TYPE_DOWNLOAD = 0
        var TYPE_SCREENSHOT = 1
        var TYPE_DESCRIPTION = 2
        var TYPE_TECH = 3
        var TYPE_SIMILAR = 4
        var TYPE_EXTRA = 100
        var ITEM_COUNT = 5
    }

    /**
     * All description rows read and write these same values: the bind-time post sets
     * expandedHeight, and the expand click sets lineCount.
     */
    var expandedHeight = 0
    var lineCount = 0
    var collapsedHeight = 52
}
