/*
 * Shows a promotion cover image, read from a local file, in a dialog whose buttons depend on its
 * mode. Start mode is the default and opens PromotionDialog as a picker. End mode is chosen with
 * setPromotionEnd and opens AccountActivity instead. The file name and the mode are saved to
 * instance state, so a recreated dialog keeps them. Every dismissal records in AccountPreferences
 * that the cover was shown.
 */
package jp.co.draralor.walknavi.promotion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.co.draralor.libs.comm.FileUtils;
import jp.co.draralor.walknavi.account.AccountActivity;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.vmap.R;

public class PromotionCoverDialog extends DialogFragment {

	private static final String TAG = "PromotionCoverDialog";

	private boolean showPromotionStart = true;

	/**
	 * Commits with commitAllowingStateLoss, so the call does not throw if the activity's state has
	 * already been saved.
	 */
	public static void show(String coverImageFilename, FragmentManager fragmentManager) {
		PromotionCoverDialog promotionCoverDialog = new PromotionCoverDialog();
		promotionCoverDialog.setCoverFilename(coverImageFilename);
		fragmentManager.beginTransaction().add(promotionCoverDialog, "PromotionCoverDialog").commitAllowingStateLoss();
	}

	private String coverImageFilename;

	public void setPromotionEnd() {
		showPromotionStart = false;
	}

	public void setCoverFilename(String coverImageFilename) {
		this.coverImageFilename = coverImageFilename;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A recreated fragment is built with default field values, so the saved values must be
		// read back before the view is built.
		if (savedInstanceState != null) {
			coverImageFilename = savedInstanceState.getString("coverImageFilename");
			showPromotionStart = savedInstanceState.getBoolean("showPromotionStart", true);
		}

		View promotionCoverView;
		promotionCoverView = View.inflate(getActivity(), R.layout.promotion_cover_dialog_content, null);

		// SetUp image
		if (coverImageFilename != null) {
			Log.i(TAG, "Attempt to load: " + coverImageFilename);
			// The whole file is decoded as a bitmap. A null file name skips this step and leaves
			// the image view as laid out.
			byte[] imageByte = FileUtils.readData(coverImageFilename);
			Bitmap backgroundImage = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
			ImageView coverImageView = promotionCoverView.findViewById(R.id.promotion_cover_image);
			coverImageView.setImageBitmap(backgroundImage);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.ThemeAppCompatActionDialog)
				.setView(promotionCoverView);
		if (showPromotionStart) {
			builder.setPositiveButton(R.string.promotion_select_feature, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PromotionDialog promotionDialog = new PromotionDialog();
					// The current shared definition is read from AppPr when the button is clicked,
					// not when the dialog is created.
					promotionDialog.setPromotionData(AppPr.getPromotion());
					promotionDialog.setPickerDialog(true);
					promotionDialog.show(requireFragmentManager(), "PromotionDialog");
				}
			});

			// A null listener means the button just dismisses the dialog.
			builder.setNegativeButton(jp.co.draralor.map.R.string.cmn_later, null);
		} else {
			builder.setPositiveButton(R.string.promotion_details, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), AccountActivity.class);
					startActivity(intent);
				}
			});

			builder.setNegativeButton(jp.co.draralor.map.R.string.cmn_close, null);
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("coverImageFilename", coverImageFilename);
		outState.putBoolean("showPromotionStart", showPromotionStart);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// This runs after either button and after a cancel, in both modes, so any way of closing
		// the dialog marks the cover as shown.
		AccountPreferences.setPromotionCoverShown(getActivity(), true);
	}
}
