/*
 * Shows the detail screen for one app, opened through createIntent with a title, an app id and an
 * image URL as extras. onCreate sets fade transitions, inflates the layout, loads the image into
 * the collapsing toolbar's background and asks DetailPresenter for the app by id. The presenter
 * answers through showApp, which fills the list with an AppDetailAdapter, and taps in that list
 * come back through bindApp. Each resume checks whether payment is required before the screen may
 * stay open.
 */
package com.veltaza.kosherapp.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Fade
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.response.App
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.utils.appblocker.PaymentPopupActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import unnamed.AppDetailAdapter
import unnamed.AppViewListener
import unnamed.DetailPresenter
import unnamed.DetailView
import coil.ImageLoader
import coil.ImageLoaderBuilder
import coil.request.LoadRequestBuilder
import unnamed.Keys
import unnamed.LevelResolver
import coil.target.Target
import unnamed.UserLevel

class DetailActivity : BaseActivity(), AppViewListener, DetailView {
    private val presenter: DetailPresenter = DetailPresenter(this, this)
    private lateinit var toolbarLayout: CollapsingToolbarLayout
    /**
     * Set at the end of onCreate, before any scroll event can reach the listener that reads it.
     */
    lateinit var decorView: View
    var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Handler(Looper.getMainLooper()).postDelayed({ onDelayedInit() }, 1000L)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Window features must be requested before setContentView, because requesting one after
        // the content is set throws.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.enterTransition = Fade()
            window.exitTransition = Fade()
        }
        setContentView(R.layout.activity_detail)

        initViews()
        // A missing id extra falls back to 0, and the presenter's answer arrives later through
        // showApp.
        presenter.loadApp(intent.getIntExtra(Keys.categoryIdKey, 0))
        decorView = window.decorView
    }

    private fun initViews() {
        toolbarLayout = findViewById(R.id.collapse_toolbar)
        loadToolbarImage()

        val toolbar = findViewById<Toolbar>(R.id.toolbarDetail)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(intent.getStringExtra(Keys.titleKey))

        recyclerView = findViewById(R.id.recyclerViewContent)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView?.addOnScrollListener(@SuppressLint("NewApi")
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)

                // Switch the system bar mode depending on the scroll direction
                if (dy < 0) {
                    // Scrolling up (negative dy) sets only the immersive flag, so the navigation
                    // bar stays visible. A dy of 0 or more hides the navigation bar using the
                    // sticky variant.
                    decorView!!.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE)
                } else {
                    decorView!!.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
                }
            }
        })
    }

    private fun loadToolbarImage() {
        // A new ImageLoader is built on every call, and its default request options are passed to
        // the builder below.
        val imageLoader: ImageLoader = ImageLoaderBuilder(this).build()

        // The loaded image becomes the background of the collapsing toolbar
        val request = LoadRequestBuilder(this, imageLoader.defaults)
                .data(intent.getStringExtra(Keys.imageUrlKey))
                .target(object : Target {
                    override fun onSuccess(resource: Drawable) {
                        toolbarLayout.background = resource
                    }

                    // onStart and onError do nothing, so while the image loads or after it fails
                    // the toolbar keeps the background from the layout.
                    override fun onStart(placeHolderDrawable: Drawable?) {

                    }

                    override fun onError(errorDrawable: Drawable?) {

                    }
                })
                .build()

        imageLoader.load(request)
    }

    /**
     * Routes taps from list items by view id. The app-action ids reach handleAppItem only when the
     * app id is nonzero and the user is logged in. The small-app and game ids open another detail
     * screen with the item's title, id and background. Any other id is ignored.
     */
    override fun bindApp(v: View, app: AppsList) {
        when(v.id) {
            R.id.llApp, R.id.appButton, R.id.download_button, R.id.topAppOwner ->
                if (app.id != 0 && userPreferences.isLoggedIn()) {
                    handleAppItem(app)
                }
            R.id.llSmallApp, R.id.game_image -> openDetail(v, app.title, app.id, app.background)
        }
    }

    override fun showApp(app: App) {
        // Both data and its suggestions must be present, because a null at either step throws
        // NullPointerException.
        val suggestions = app.data?.suggestions!!

        // The last argument is true only when LevelResolver places the user at LVL4.
        val adapter = AppDetailAdapter(app, suggestions, this,
                LevelResolver.resolveLevel(userPreferences) == UserLevel.LVL4)
        recyclerView!!.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, including returns from other screens. Calling finish removes
        // this screen, so going back from the payment popup does not land here.
        if (userPreferences.isLoggedIn() && userPreferences.isPaymentRequired()) {
            startActivity(Intent(this, PaymentPopupActivity::class.java))
            finish()
        }
    }

    fun onDelayedInit() {

    }

    companion object {
        /**
         * The app id is stored under categoryIdKey, the same key onCreate reads it back from.
         */
        fun createIntent(context: Context, title: String, appId: Int, imageUrl: String): Intent {
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra(Keys.titleKey, title)
            intent.putExtra(Keys.categoryIdKey, appId)
            intent.putExtra(Keys.imageUrlKey, imageUrl)
            return intent
        }
    }
}
