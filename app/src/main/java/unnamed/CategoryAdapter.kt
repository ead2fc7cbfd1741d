/*
 * Feeds category titles to a spinner, using the platform's simple spinner layouts for the closed
 * item and the drop-down; positions follow the order of the given list.
 */
package unnamed

import android.content.Context
import android.widget.ArrayAdapter
import com.veltaza.kosherapp.data.api.content.response.Categories

/**
 * The spinner's categories, each shown by its title.
 */
class CategoryAdapter(context: Context, categories: List<Categories.Category>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, categories.map { it.title }) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
