/*
 * Shows cities in a RecyclerView, inflating item_city rows with the given context and setting each
 * row's name from the city at its position.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.data.api.user.response.City

/**
 * The cities found by a search, one name a row; a tap hands the city to onCityClick.
 */
class CityAdapter(
    private val context: Context,
    private val cities: ArrayList<City>,
    private val onCityClick: (City) -> Unit
) : RecyclerView.Adapter<CityAdapter.CityHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityHolder =
        CityHolder(LayoutInflater.from(context).inflate(R.layout.item_city, parent, false))

    override fun getItemCount() = cities.size

    override fun onBindViewHolder(holder: CityHolder, position: Int) {
        val city = cities[position]
        holder.name.text = city.name
        // The listener is set again on every bind, so a recycled row always reports the city it
        // now shows, not the one it showed before.
        holder.itemView.setOnClickListener { onCityClick(city) }
    }

    class CityHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_city_name)
    }
}
