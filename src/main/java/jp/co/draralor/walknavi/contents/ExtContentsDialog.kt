/*
 * Shows a fullscreen list of external content items, first from whatever index
 * ExtContentsRepository already holds, then refreshed by a background load. onCreateDialog builds
 * the view, applies the current theme, wires the adapter and starts
 * ExtContentsRepository.loadContents. Its callback moves to the UI thread to hide the progress bar
 * and swap in the new list, or calls showErrorDialog when no index is available. Tapping an item
 * opens its URL in a browser.
 */
package jp.co.draralor.walknavi.contents

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.theme.ThemeManager
import jp.co.draralor.walknavi.vmap.R
import org.jetbrains.anko.browse
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ExtContentsDialog : DialogFragment(), OnContentClickListener {

    companion object {
        private val TAG = ExtContentsDialog::class.java.simpleName

        @JvmStatic
        private fun newInstance(): ExtContentsDialog {
            return ExtContentsDialog()
        }

        @JvmStatic
        fun show(fm: FragmentManager) {
            newInstance().show(fm, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(activity, R.layout.ext_contents_dialog, null)
        val backView = view.findViewById<ImageView>(R.id.ext_contents_back)
        backView.setOnClickListener { dismiss() }
        val theme = ThemeManager.getTheme(AppPrefFile.getAppTheme())
        // Theme ids above zero get custom title colours and a custom back icon; other ids keep the
        // layout's own styling.
        if (theme.id > 0) {
            val titleView = view.findViewById<View>(R.id.ext_contents_title)
            val titleText = view.findViewById<TextView>(R.id.ext_contents_title_text)
            titleView?.setBackgroundResource(theme["COLOR_PRIMARY"])
            titleText?.setTextColor(ContextCompat.getColor(requireActivity(), theme["COLOR_ACCENT"]))
            backView?.setImageResource(theme["ICON_BACK"])
        }

        val bar = view.findViewById<ProgressBar>(R.id.ext_contents_progress)
        val recyclerView = view.findViewById<RecyclerView>(R.id.ext_contents_recycler_view)
        // The adapter starts with the previously loaded index, which is null before any successful
        // load, and is given fresh data once loading finishes.
        val adapter = ContentsDialogAdapter(ExtContentsRepository.contentsIndex?.contents, this@ExtContentsDialog)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        doAsync {
            ExtContentsRepository.loadContents(object : ExtContentsRepository.Callback {

                override fun onComplete(contentUpdated: Boolean) {
                    // onComplete is called from the repository's background thread, so view
                    // changes are posted to the UI thread here.
                    this@doAsync.uiThread {
                        bar.visibility = View.GONE
                        // contentsIndex is replaced only on a successful load, so after a failed
                        // refresh an earlier index still fills the list and no error is shown.
                        val contents = ExtContentsRepository.contentsIndex?.contents
                        if (contents != null) {
                            adapter.data = contents
                            recyclerView.visibility = View.VISIBLE
                        } else if (it.activity?.isFinishing == false) {
                            showErrorDialog()
                        }
                    }
                }
            })
        }

        return AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatFullscreen)
            .setView(view)
            .create()
    }

    override fun onItemClicked(item: ContentsIndex.ContentItem) {
        requireActivity().browse(item.url)
    }

    internal fun showErrorDialog() {
        AlertDialog.Builder(this@ExtContentsDialog.requireActivity(), R.style.ThemeAppCompatActionDialog)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(jp.co.draralor.map.R.string.cmn_confirm)
            .setMessage(R.string.msg_contents_failed)
            .show()
    }
}
