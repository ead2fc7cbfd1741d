/*
 * Shows the search results' titles in a RecyclerView, with one row layout per item. The adapter
 * keeps the list it was given, so clearItems empties that same list and refreshes every row.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.content.response.SearchResult

class SearchAdapter(private val mList: MutableList<SearchResult.Data>, private val mOnClickListener: View.OnClickListener) : RecyclerView.Adapter<SearchAdapter.SearchResultViewHolder>() {

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        holder.textView.text = mList[position].title
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun clearItems() {
        mList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        // Every row shares the one listener, which receives the clicked row view rather than a
        // position.
        view.setOnClickListener(mOnClickListener)
        return SearchResultViewHolder(view)
    }

    inner class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast throws if R.id.textView in the row layout is not a TextView.
         */
        val textView: TextView = itemView.findViewById<View>(R.id.textView) as TextView
    }
}
