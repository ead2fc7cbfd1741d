/*
 * Form for sending a question with a title, a description and a category. The presenter loads the
 * categories on create; showCategories fills the spinner and appends a placeholder entry as the
 * last item, which starts selected. Taps on the share button reach onClick. There the lock code is
 * checked, the fields are validated and an AskData is submitted, and onSuccess closes the screen.
 */
package com.veltaza.kosherapp.view.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.response.Categories
import com.veltaza.kosherapp.data.api.user.response.AskData
import unnamed.AskPresenter
import unnamed.AskView
import unnamed.CategoryAdapter
import unnamed.LockManager

class AskActivity : BaseActivity(),
    AdapterView.OnItemSelectedListener, AskView, View.OnClickListener {

    lateinit var titleEdit: EditText
    lateinit var descriptionEdit: EditText
    lateinit var submitButton: Button


    override fun showError(error: String) {

    }

    /**
     * Receives this activity twice, as its view and as its context argument.
     */
    val presenter = AskPresenter<AskActivity>(this, this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask)
        initViews()
        presenter.loadCategories()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }


    var categories = ArrayList<Categories.Category>()
    override fun showCategories(result: Categories?) {
        if (result != null) {
            categories.clear()
            // The placeholder has id 0 and the spinner prompt as its title. It is added after the
            // loaded categories, so its index is always size - 1.
            val category = Categories().Category()
            category.title = getString(R.string.spinner_title)
            category.id = 0
            categories.addAll(result.data.category)
            categories.add(category)
            findViewById<Spinner>(R.id.category_spinner)
                .adapter = CategoryAdapter(this, categories)
            findViewById<Spinner>(R.id.category_spinner).onItemSelectedListener = this
            // Preselects the placeholder so the user has to choose a real category.
            findViewById<Spinner>(R.id.category_spinner).setSelection(categories.size - 1)
        }

    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        println("Selected item === $position")

    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The action bar's up arrow behaves like back.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        // Entering the unlock code in both fields applies the lock policy instead of sending a question
        if (titleEdit.text.toString() == "unlock-code-placeholder") {
            if (descriptionEdit.text.toString() == "unlock-code-placeholder") {
                LockManager.instance.applyPolicy(this)
                return
            }
        }
        // Each field needs at least two characters. The first failing field gets the error and
        // focus.
        if (titleEdit.text.length < 2) {
            titleEdit.error = "field required"
            titleEdit.requestFocus()
            return
        }
        if (descriptionEdit.text.length < 2) {
            descriptionEdit.error = "field required"
            descriptionEdit.requestFocus()
            return
        }
        // This rejects the placeholder. Before any categories load, size - 1 is -1, and a spinner
        // with no adapter reports INVALID_POSITION, which is also -1, so submission is blocked
        // then too.
        if (findViewById<Spinner>(R.id.category_spinner).selectedItemPosition == categories.size - 1) {
            Toast.makeText(this, "Select category", Toast.LENGTH_SHORT).show()
            return
        }
        presenter.submitAsk(
            AskData().also {
                // The spinner position indexes the same list that was given to the adapter, so it
                // maps straight to that category's id.
                it.category_id = categories[findViewById<Spinner>(R.id.category_spinner).selectedItemPosition].id
                it.description = descriptionEdit.text.toString()
                it.title = titleEdit.text.toString()

            }
        )

    }

    override fun onSuccess() {
        finish()
    }


    fun initViews() {
        titleEdit = findViewById(R.id.et_title)
        descriptionEdit = findViewById(R.id.et_question)
        submitButton = findViewById(R.id.bt_share)
        submitButton.setOnClickListener(this)

    }
}
