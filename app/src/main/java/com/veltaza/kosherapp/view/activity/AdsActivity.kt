/*
 * Shows one full-screen ad for the location named by the required "ads_type" extra. The ad list
 * comes from ContentApi through CallLiveData. The last entry whose locationId matches that
 * location is displayed, and every "outside" entry's timer is saved as the ads timeout. After the
 * image is requested, a one-second countdown runs off the timer TextView's own text. When it
 * reaches the end, the close button appears and back is allowed. An empty list, an unsuccessful or
 * null response, a response error or a failure closes the screen at once.
 */
package com.veltaza.kosherapp.view.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import coil.ImageLoaderBuilder
import coil.request.LoadRequestBuilder
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.ContentApi
import com.veltaza.kosherapp.data.api.content.response.AdsList
import retrofit2.Response
import unnamed.CallLiveData
import unnamed.RetrofitServiceFactory
import unnamed.hideView
import unnamed.showView

class AdsActivity : BaseActivity() {

    var adsType = "opening"

    companion object {
    }

    override fun showResponseError(response: Response<*>) {
        finish()
    }

    override fun onFailure(throwable: Throwable): Boolean {
        finish()
        return super.onFailure(throwable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and size are set before super.onCreate and setContentView.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads)
        // The extra is required; `!!` throws if it is missing.
        adsType = intent.getStringExtra("ads_type")!!
        // The displayed number is the countdown's only state; timerRunnable parses it back on each
        // tick.
        findViewById<TextView>(R.id.tv_timer).text = 4.toString()
        loadAds()
    }

    fun loadAds() {
        RetrofitServiceFactory(ContentApi::class.java).create()
            .run {
                CallLiveData(getAds(), this@AdsActivity)
                    .observe(
                        this@AdsActivity,
                        object : Observer<Response<AdsList>> {
                            override fun onChanged(t: Response<AdsList>?) {
                                if (t != null && t.isSuccessful) {
                                    // A null body or null data falls through to the finish() at
                                    // the end of onChanged.
                                    t.body()?.data?.let {

                                        if (it.isEmpty()) {
                                            finish()
                                            return
                                        }
                                        var list = it
                                        // findLast means the last matching entry wins. With no
                                        // match adItem is null and the image is requested with
                                        // null data.
                                        var adItem = list.findLast { it.locationId == this@AdsActivity.adsType }
                                        // Each "outside" entry writes its timer in list order.
                                        list.forEach {
                                            if (it.locationId == "outside") {
                                                userPreferences.setAdsTimeout(it.timer
                                                    .toLong())
                                            }
                                        }
                                        findViewById<ImageView>(R.id.iv_ad)
                                            .apply {
                                                // A new image loader is built for each load.
                                                val imageLoader = ImageLoaderBuilder(context).build()
                                                val requestBuilder = LoadRequestBuilder(context, imageLoader.defaults)
                                                requestBuilder.data(adItem?.fileName)
                                                requestBuilder.target(this)
                                                imageLoader.load(requestBuilder.build())
                                            }
                                        hideView(findViewById(R.id.progressBar))
                                        startTimer()

                                        // Returning here skips the finish() below, which handles
                                        // every other outcome.
                                        return

                                    }
                                }
                                finish()
                            }

                        }
                    )
            }
    }

    override fun onBackPressed() {
        // Back does nothing until the countdown ends. canClose is cleared after finishing, so a
        // repeated back press does not call finish again.
        if (canClose) {
            finish()
            canClose = false
        }
    }

    var canClose = false
    val timerHandler = Handler()
    fun startTimer() {
        // Removing first keeps at most one tick pending.
        timerHandler.removeCallbacks(timerRunnable)
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    val timerRunnable = object : Runnable {
        override fun run() {
            showView(findViewById(R.id.tv_timer))
            // Starting from 4, ticks show 3, 2 and 1. The fourth tick reads 1, which fails the > 1
            // test, so the close button appears about four seconds after the ads load.
            var value = findViewById<TextView>(R.id.tv_timer).text.toString().toInt()
            if (value > 1) {
                findViewById<TextView>(R.id.tv_timer).text = (--value).toString()
                startTimer()
                return
            }
            showView(findViewById(R.id.iv_close))
            canClose = true
            hideView(findViewById<TextView>(R.id.tv_timer))
            findViewById<ImageView>(R.id.iv_close)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        finish()
                    }

                })
        }

    }
}
