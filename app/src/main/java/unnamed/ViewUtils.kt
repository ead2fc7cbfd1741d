/*
 * Small view helpers: visibility toggles, colour lookup through ContextCompat, and text checks
 * that trim before testing, so text with only spaces counts as empty.
 */
package unnamed

import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat

fun showView(view: View) { view.visibility = View.VISIBLE }

fun hideView(view: View) { view.visibility = View.GONE }

fun isViewVisible(view: View) = view.visibility == View.VISIBLE

fun View.show() = showView(this)

fun View.hide() = hideView(this)

fun View.getColor(colorRes: Int) = ContextCompat.getColor(context, colorRes)

fun tintColor(view: View, colorRes: Int) = view.getColor(colorRes)

fun isEmpty(text: CharSequence?) = TextUtils.isEmpty(text?.trim())

fun getTextString(field: EditText) = field.text.toString().trim()

/**
 * Matches the trimmed text against Android's PHONE pattern.
 */
fun isValidPhoneNumber(field: EditText) = Patterns.PHONE.matcher(getTextString(field)).matches()

fun isPhoneValid(field: EditText) = isValidPhoneNumber(field)

fun EditText.textOf() = getTextString(this)
