/*
 * Shows the games of one category. createIntent puts the title and category id in the intent.
 * onCreate puts the title in the action bar and passes the id to a new GamesFragment placed in the
 * R.id.fl container.
 */
package com.veltaza.kosherapp.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import unnamed.AppFlags
import unnamed.GamesFragment

class CategoryActivity : BaseActivity() {

    companion object {
        /**
         * The keys used here must match the ones onCreate and showGamesFragment read back.
         */
        fun createIntent(context: Context, title: String, categoryId: Int): Intent {
            val intent = Intent(context, CategoryActivity::class.java)
            intent.putExtra(AppFlags.Keys.titleKey, title)
            intent.putExtra(AppFlags.Keys.categoryIdKey, categoryId)
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        showGamesFragment()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // A missing title extra gives a null, so the action bar title is blank.
        supportActionBar!!.title = intent.getStringExtra(AppFlags.Keys.titleKey)
    }

    lateinit var mGamesList: GamesFragment
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The action bar's up arrow behaves like back.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun showGamesFragment() {
        mGamesList = GamesFragment.newInstance(
            intent.getIntExtra(AppFlags.Keys.categoryIdKey, 0)
        )
        // replace runs on every onCreate, including after recreation, so any fragment restored
        // into the container is swapped for a new one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl, mGamesList)
            .commit()
    }
}
