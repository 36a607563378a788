/*
 * Presents the index's popup content items in a dialog with a "later" button, using whatever
 * ExtContentsRepository.contentsIndex already holds rather than loading it itself. Dismissing the
 * dialog records in AccountPreferences that the popup was shown, and tapping an item opens its URL
 * in a browser.
 */
package jp.co.draralor.walknavi.contents

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.draralor.walknavi.account.AccountPreferences
import jp.co.draralor.walknavi.vmap.R
import org.jetbrains.anko.browse

class ExtContentsPopup : DialogFragment(), OnContentClickListener {

    companion object {
        private val TAG = ExtContentsPopup::class.java.simpleName

        @JvmStatic
        fun newInstance(): ExtContentsPopup = ExtContentsPopup()

        @JvmStatic
        fun show(fm: FragmentManager) {
            val popup = newInstance()
            // commitAllowingStateLoss lets the popup be added even after the host has saved its
            // state, at the cost of the popup not being restored if that saved state is later
            // used.
            fm.beginTransaction().add(popup, TAG).commitAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(requireActivity(), R.layout.ext_contents_popup, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.ext_contents_recycler_view)
        // If no index has been loaded yet, the adapter receives null.
        val adapter = ContentsPopupAdapter(ExtContentsRepository.contentsIndex?.popupContents, this@ExtContentsPopup)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        return AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatAlertDialogCyan)
                .setView(view)
                .setPositiveButton(jp.co.draralor.map.R.string.cmn_later) { dialog, _ -> dialog.dismiss() }
                .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs for the later button and for any other dismissal alike, so every close marks
        // the popup as seen.
        AccountPreferences.setContentPopupShown(requireActivity(), true)
    }

    override fun onItemClicked(item: ContentsIndex.ContentItem) {
        requireActivity().browse(item.url)
    }
}
