/*
 * Shows the full-screen dialog for editing category visibility and order, backed by
 * PoiCategoryAdapter over CategoryMgr's shared list. Every show resets the mode to visibility
 * editing and attaches a new adapter. Dismissing the dialog, by the back button or a touch
 * outside, saves the visibility flags and order to AppPrefFile, then calls the listener and closes
 * the search-side category list. hide keeps the dialog without firing that save.
 */
package jp.co.draralor.walknavi.poi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;

import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class PoiCategoryList {
	private Dialog mDialog = null;
	public interface PoiCategoryListener {
		void onCategoriesChanged();
	}
	private PoiCategoryListener mListener;
	public static final int MODE_EDIT_DISP = 1;
	public static final int MODE_EDIT_ORDER = 2;
    /**
     * Static so the adapter can read it while binding rows; it is shared by every instance.
     */
    private static int editMode = MODE_EDIT_DISP;
    public static int getEditMode() {
    	return editMode;
    }

    public boolean isShowing(){
		return mDialog != null && mDialog.isShowing();
	}
	public void hide(){
		mDialog.hide();
	}
	public void dismiss(){
		mDialog.dismiss();
	}
	/**
	 * The listener is stored before init and show, so the dismiss handler calls the one given most
	 * recently.
	 */
	public void show(PoiCategoryListener glistener){
		mListener = glistener;
		init();
		mDialog.show();
	}

	public PoiCategoryList(){
		if (mDialog == null) {
			mDialog = new Dialog(AppCmm.getActivity(), R.style.cmn_dialog);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.asearch_category_list_dialog);
			mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Visibility goes first, by default index; the order string comes from the
					// current list sequence, so both restore through CategoryMgr.init.
					AppPrefFile.setCategoryDisp(CategoryMgr.categoryDispArray());
					AppPrefFile.setCategoryOrder(CategoryMgr.categoryOrderToString());
					AppPrefFile.saveSettings();
					if (mListener != null) mListener.onCategoriesChanged();
					AppCmm.postShowView(4);
					PoiSearch.closeCategoryList();
				}
			});
		}
	}

	private void init(){
		ImageButton backButton = mDialog.findViewById(R.id.category_list_BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PoiCategoryList.this.dismiss();
			}
		});

		final ListView listView = mDialog.findViewById(R.id.categoryListView);
		final View viewEditDisp  = mDialog.findViewById(R.id.asearch_category_btn_edit_disp);
		final View viewEditOrder = mDialog.findViewById(R.id.asearch_category_btn_edit_order);

		viewEditDisp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editMode = MODE_EDIT_DISP;
				viewEditDisp.setEnabled(false);
				viewEditOrder.setEnabled(true);
				// invalidateViews rebinds rows, letting getView swap the switch and up/down
				// buttons for the new mode.
				listView.invalidateViews();
			}
		});
		viewEditOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editMode = MODE_EDIT_ORDER;
				viewEditDisp.setEnabled(true);
				viewEditOrder.setEnabled(false);
				listView.invalidateViews();
			}
		});
		editMode = MODE_EDIT_DISP;
		viewEditDisp.setEnabled(false);
		viewEditOrder.setEnabled(true);
		PoiCategoryAdapter adapter = new PoiCategoryAdapter(AppCmm.getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// A tap anywhere on the row toggles its switch, which fires the adapter's listener and
			// updates that category's visible flag.
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Switch switchBt = (Switch)view.findViewById(R.id.categoryItemSwitch);
				switchBt.toggle();
			}
		});
	}
}
