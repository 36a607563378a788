/*
 * Shows a list row with a single commuter-pass register button. create inflates the row without
 * attaching it to the parent, and bind wires the caller's callback to taps on the button.
 */
package jp.co.draralor.walknavi.routesearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.draralor.walknavi.vmap.R

internal class CommuterRegisterViewHolder private constructor(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
  private val registerButton: View = itemView.findViewById(R.id.commuter_pass_register)

  /**
   * Replaces any earlier click listener, so a recycled holder fires only the most recently bound
   * callback.
   */
  fun bind(listener: (() -> Unit)) {
    registerButton.setOnClickListener { listener.invoke() }
  }

  companion object {
    fun create(context: Context, parent: ViewGroup?): CommuterRegisterViewHolder {
      val view =
          LayoutInflater.from(context).inflate(R.layout.commuter_block_register, parent, false)
      return CommuterRegisterViewHolder(view)
    }
  }
}
