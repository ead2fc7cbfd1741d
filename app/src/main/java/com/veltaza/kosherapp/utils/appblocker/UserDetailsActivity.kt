/*
 * Collects the user's full name, optional phone, gender and home city, and sends them to the
 * presenter as a UserUpdate. The city cannot be typed in freely: typing in the city field
 * schedules a search one second later, the presenter returns matching cities through
 * onCitiesLoaded, and picking one from the list stores its id. The text watcher and the list's
 * click handler share cityId and searchEnabled. A pick switches searching off just long enough for
 * its own setText to pass without clearing the chosen id. Continue sends the update only once a
 * name is entered and a city id is set.
 */
package com.veltaza.kosherapp.utils.appblocker

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.user.parameters.UserUpdate
import com.veltaza.kosherapp.data.api.user.response.Cities
import com.veltaza.kosherapp.data.api.user.response.City
import unnamed.CityAdapter
import unnamed.UserPresenter
import unnamed.UserView
import unnamed.hideView
import unnamed.isEmpty
import unnamed.isViewVisible
import unnamed.showView
import unnamed.tintColor

class UserDetailsActivity : AppCompatActivity(), UserView {

    var nameEdit: EditText? = null
    var phoneEdit: EditText? = null
    var cityEdit: EditText? = null
    var genderGroup: RadioGroup? = null
    var progressBar: ProgressBar? = null
    var recyclerView: RecyclerView? = null
    var cities = ArrayList<City>()

    /**
     * Built with this activity as its view, so search results, errors and progress changes come
     * back through the UserView overrides below.
     */
    val presenter: UserPresenter<UserDetailsActivity> = UserPresenter(this)
    /**
     * False only between a city pick and the text change that the pick's setText causes;
     * onTextChanged sets it back to true on every change.
     */
    var searchEnabled = true

    var gender = "male"
    /**
     * -1 means no city has been picked from the list. Any typed edit resets it, and Continue
     * refuses to submit while it is -1.
     */
    var cityId = -1

    /**
     * Closes the city list when it is visible. super is not called, so back has no other effect on
     * this screen.
     */
    override fun onBackPressed() {
        if (isViewVisible(recyclerView!!)) {
            hideView(recyclerView!!)
            return
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        progressBar = findViewById(R.id.progressBar)
        recyclerView = findViewById(R.id.rv_city)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        nameEdit = findViewById(R.id.et_name)
        phoneEdit = findViewById(R.id.et_phone)
        cityEdit = findViewById(R.id.et_city)
        genderGroup = findViewById(R.id.gender_group)
        // Pre-checks male to match the initial value of gender.
        genderGroup!!.check(R.id.male)
        // buttonTintList exists only from API 21, so older devices keep the default radio button
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (findViewById<RadioButton>(R.id.male)).buttonTintList =
                ColorStateList.valueOf(tintColor(genderGroup!!, R.color.colorAccent))
            (findViewById<RadioButton>(R.id.female)).buttonTintList =
                ColorStateList.valueOf(tintColor(genderGroup!!, R.color.colorAccent))
        }
        cityEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typed text drops the city picked before; a pick sets its own name with
                // searchEnabled off.
                if (searchEnabled) {
                    cityId = -1
                    // Debounce: each non-empty edit cancels the pending search and schedules a new
                    // one. Typing "abc" quickly therefore sends one query, for "abc", a second
                    // after the last key.
                    if (s != null && !isEmpty(s)) {
                        handler.removeCallbacks(searchRunnable)
                        handler.postDelayed(searchRunnable, 1000)
                    }
                }
                // Reset after every change, so only the one change caused by a pick is skipped.
                searchEnabled = true
            }

        })
        findViewById<Button>(R.id.bt_continue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val nameText = nameEdit?.text
                // The name is checked before the city, so at most one toast shows per tap.
                if (nameText == null || isEmpty(nameText)) {
                    Toast.makeText(this@UserDetailsActivity, "שם מלא", Toast.LENGTH_SHORT).show();
                    return
                }
                if (cityId == -1) {
                    Toast.makeText(this@UserDetailsActivity, "ישוב מגורים", Toast.LENGTH_SHORT).show()
                    return
                }
                // Any state other than male checked, including nothing checked, gives "female".
                gender = if (genderGroup!!.checkedRadioButtonId == R.id.male)
                    "male" else "female"
                presenter.updateUser(
                    this@UserDetailsActivity,
                    UserUpdate(nameEdit!!.text.toString(), gender, cityId, phoneEdit!!.text?.toString())
                )
            }
        })
    }

    /**
     * Replaces the list contents and attaches a new adapter on every result, then shows the list
     * even when the result is empty.
     */
    override fun onCitiesLoaded(result: Cities) {
        progressBar?.let { hideView(it) }
        cities.clear()
        cities.addAll(result.data)
        showView(recyclerView!!)
        recyclerView!!.adapter =
            CityAdapter(
                this,
                cities
            ) { city ->
                searchEnabled = false
                cityId = city.id
                cityEdit?.setText(city.name)
                hideView(recyclerView!!)
            }
    }

    override fun onError(message: String): Boolean {
        progressBar?.let { hideView(it) }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * Only hides progress; unlike onError, no message is shown.
     */
    override fun onFailure(throwable: Throwable): Boolean {
        progressBar?.let { hideView(it) }
        return false
    }

    override fun hideProgress() {
        progressBar?.let { hideView(it) }
    }

    /**
     * Created while the activity is constructed on the main thread, so the search runs on the main
     * looper and can touch views.
     */
    val handler = Handler()

    val searchRunnable: Runnable = object : Runnable {
        override fun run() {
            progressBar?.let { showView(it) }
            // Reads the field when it runs, not when it was scheduled, so the query is the text as
            // it stands after the one-second pause.
            presenter.loadCities(this@UserDetailsActivity, cityEdit?.text?.toString() ?: "")
        }

    }
}
