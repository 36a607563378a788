/*
 * Shows a dialog with the details of one point of interest and lets the user pick it as a route
 * point. show() stores the point and fetches its image and provider logo on a new thread. It then
 * hands a task to AppCmm.postTaskAction, and that task fills every view through updatePoiDetails
 * and shows the dialog. updatePoiDetails hides each row whose value is missing, wires the phone,
 * web and route-point buttons, and ends with updatePoiButtons, which chooses the visible route
 * buttons from mViewType. clear() drops the stored point, so a fetch still running when it is
 * called is discarded.
 */
package jp.co.draralor.walknavi.poi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatButton;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.HttpReceiver;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.suggest.R;
import jp.co.draralor.walknavi.AppCmm;

public class PoiDetailsDialog {

    /**
     * Action codes passed to Listener.onActionSelected; the same values are also read from
     * mViewType by updatePoiButtons.
     */
    static final int SET_DEPART_POINT = 1;
    static final int SET_ARRIVE_POINT = 2;
    static final int SET_CUSTOM_POINT = 3;

    private AppCompatDialog mDialog = null;
    /**
     * Read only when updatePoiDetails runs, so setViewType must be called before show for it to
     * affect the next display.
     */
    private int mViewType = SET_DEPART_POINT;

    /**
     * Point on display: show sets it, clear sets it to null, and the posted task compares its own
     * point against it.
     */
    private PointInfo searchResult = null;
    /**
     * Logo for the current point, or null when it has none or the fetch failed; it is set just
     * before updatePoiDetails reads it.
     */
    private Bitmap providerLogo = null;

    private TextView categoryTextView, addressTextView, phoneTextView, descriptionTextView, detailsTextView;
    private AppCompatButton phoneButton, webButton;
    private AppCompatButton fromButton, toButton, customButton;
    private ImageView poiImage, poiProviderLogo;
    private Listener mListener;

    /**
     * Receives the chosen route-point action; each route button dismisses the dialog before
     * calling it.
     */
    public interface Listener {
        void onActionSelected(int action);
    }

    /**
     * The views are looked up once and reused for every point, so visibility, text and listeners
     * from an earlier point stay until updatePoiDetails overwrites them.
     */
    public PoiDetailsDialog(Context context, Listener listener) {

        mDialog = new AppCompatDialog(context, R.style.ThemeAppCompatDialog);

        mDialog.setContentView(jp.co.draralor.walknavi.vmap.R.layout.poi_detail_dialog);

        categoryTextView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_category);
        addressTextView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_address);
        phoneTextView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_phone_number);
        poiImage = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_image);
        poiProviderLogo = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_provider_logo);
        descriptionTextView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_description);
        detailsTextView = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_details);
        phoneButton = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_btn_phone);
        webButton = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_btn_url);
        fromButton = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_btn_set_from_spot);
        toButton = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_btn_set_to_spot);
        customButton = mDialog.findViewById(jp.co.draralor.walknavi.vmap.R.id.poi_detail_btn_set_custom_spot);

        mListener = listener;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    public boolean isShowing() {
        return (mDialog != null && mDialog.isShowing());
    }
    
    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * fetchPoiImages can block on two HTTP fetches with a 3000 timeout each, so it runs on a new
     * thread. The details are filled in and the dialog is shown only afterwards, through
     * AppCmm.postTaskAction, so it appears already filled in. searchResult must be non-null.
     */
    public void show(final PointInfo searchResult) {
        this.searchResult = searchResult;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap logo = fetchPoiImages(searchResult);
                AppCmm.postTaskAction(new Runnable() {
                    public void run() {
                        // This is a reference comparison: if show was called again with another
                        // point, or clear set the field to null, this older result is dropped and
                        // the dialog is not shown.
                        if (PoiDetailsDialog.this.searchResult != searchResult) return;
                        providerLogo = logo;
                        updatePoiDetails();
                        mDialog.show();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * The POI image is downloaded only when the URL is non-empty and the point has no image yet,
     * and it is stored on the point itself, so a later show of the same point skips that request.
     * The method returns the provider logo, or null when there is no logo URL or the status is
     * non-zero. Status 0 counts as success for both requests.
     */
    private Bitmap fetchPoiImages(PointInfo poi) {
        String imageUrl = poi.getImageUrl();
        if (imageUrl != null && !imageUrl.equals("") && poi.getImage() == null) {
            HttpReceiver.ResultBytes result = HttpReceiver.getBytes(imageUrl, "", 3000);
            if (result.statusCode == 0) {
                poi.setImage(BitmapFactory.decodeByteArray(result.bytesResult, 0, result.bytesResult.length));
            }
        }
        if (!poi.hasProviderLogoUrl()) return null;
        HttpReceiver.ResultBytes result = HttpReceiver.getBytes(poi.getProviderLogoUrl(), "", 3000);
        if (result.statusCode != 0) return null;
        return BitmapFactory.decodeByteArray(result.bytesResult, 0, result.bytesResult.length);
    }

    private void updatePoiDetails() {
        mDialog.setTitle(searchResult.getName());
        ((TextView) mDialog.findViewById(androidx.media.R.id.title)).setSingleLine(false);
        // The category name is put into a resource template; the row is hidden when the result is
        // empty or "---".
        String categoryName = String.format(AppCmm.getString(jp.co.draralor.walknavi.vmap.R.string.asearch_categoryname_fmt),
                PoiLib.getCategoryName(searchResult.getPoiCategoryCode()));
        if (categoryName.isEmpty() || categoryName.equals("") || categoryName.equals("---")) {
            categoryTextView.setVisibility(View.GONE);
        } else {
            categoryTextView.setText(categoryName);
            categoryTextView.setVisibility(View.VISIBLE);
        }
        if (searchResult.getAddress() == null || searchResult.getAddress().isEmpty() || searchResult.getAddress().equals("")) {
            addressTextView.setVisibility(View.GONE);
        } else {
            addressTextView.setText(searchResult.getAddress());
            addressTextView.setVisibility(View.VISIBLE);
        }
        // isEmpty is called on this value directly, so getTelNo must return at least an empty
        // string.
        String phoneNumber = searchResult.getTelNo();
        if (phoneNumber.isEmpty() || phoneNumber.equals("")) {
            phoneTextView.setVisibility(View.GONE);
        } else {
            phoneTextView.setTag(phoneNumber);
            phoneTextView.setText(phoneNumber);
            phoneTextView.setVisibility(View.VISIBLE);
        }
        if (searchResult.getImage() != null) {
            // The thumbnail is scaled through scaleImage. Tapping it opens the unscaled bitmap in
            // a fullscreen dialog, which closes when the image is tapped.
            Bitmap resized = scaleImage(AppCmm.getActivity(), searchResult.getImage());
            poiImage.setImageBitmap(resized);
            poiImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final AppCompatDialog imageDialog = new AppCompatDialog(AppCmm.getActivity(), jp.co.draralor.walknavi.vmap.R.style.ThemeAppCompatFullscreen);
                    ImageView modalImageView = new ImageView(AppCmm.getActivity());
                    modalImageView.setImageBitmap(searchResult.getImage());
                    modalImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            imageDialog.dismiss();
                        }
                    });
                    imageDialog.setContentView(modalImageView);
                    imageDialog.show();
                }
            });
            poiImage.setVisibility(View.VISIBLE);
        } else {
            poiImage.setVisibility(View.GONE);
        }
        String description = searchResult.getDescription();
        if (description != null && !description.equals("")) {
            // Literal backslash-n sequences in the text become real newline characters before
            // Html.fromHtml turns the markup into styled text.
            String corrected = description.replace("\\n","\n");
            @SuppressWarnings("deprecation")
            Spanned spanned = Html.fromHtml(corrected);
            descriptionTextView.setText(spanned);
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
        String details = searchResult.getDetails();
        if (details != null && !details.equals("")) {
            String corrected = details.replace("\\n","\n");
            @SuppressWarnings("deprecation")
            Spanned spanned = Html.fromHtml(corrected);
            detailsTextView.setText(spanned);
            detailsTextView.setVisibility(View.VISIBLE);
        } else {
            detailsTextView.setVisibility(View.GONE);
        }
        if (providerLogo != null) {
            Bitmap resized = scaleImage(AppCmm.getActivity(), providerLogo);
            poiProviderLogo.setImageBitmap(resized);
            poiProviderLogo.setVisibility(View.VISIBLE);
        } else {
            poiProviderLogo.setVisibility(View.GONE);
        }
        // The number is kept as the button's tag and read back in onClick, so the dial intent uses
        // the number from this update. A missing dialer raises ActivityNotFoundException, which
        // shows a message; any other error is only logged.
        if (!phoneNumber.isEmpty() && !phoneNumber.equals("")) {
            phoneButton.setTag(phoneNumber);
            phoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
                        // AppCmm.getContext is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + v.getTag()));
                        AppCmm.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ane) {
                        AppCmm.showConfirmDialog(AppCmm.getString(jp.co.draralor.walknavi.vmap.R.string.msg_phone_not_available));
                    } catch (Exception e) {
                        LogEx.putAppErrorLogF("phoneBtn.onClick %s", e.toString());
                    }
                }
            });
            phoneButton.setEnabled(true);
        } else {
            phoneButton.setEnabled(false);
        }
        // A reservation URL takes precedence over the plain URL. With neither, the button shows
        // the URL label but is disabled.
        if (searchResult.isReservable()) {
            webButton.setTag(searchResult.getReservationUrl());
            webButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse((String) v.getTag()));
                        AppCmm.getContext().startActivity(intent);
                    } catch (Exception e) {
                        LogEx.putAppErrorLogF("webBtn.onClick %s", e.toString());
                    }
                }
            });
            webButton.setText(jp.co.draralor.walknavi.vmap.R.string.poi_details_btn_reserve);
            webButton.setEnabled(true);
        } else if (searchResult.getUrl() != null && !searchResult.getUrl().isEmpty() && !searchResult.getUrl().equals("")) {
            webButton.setTag(searchResult.getUrl());
            webButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse((String) v.getTag()));
                        AppCmm.getContext().startActivity(intent);
                    } catch (Exception e) {
                        LogEx.putAppErrorLogF("webBtn.onClick %s", e.toString());
                    }
                }
            });
            webButton.setText(jp.co.draralor.walknavi.vmap.R.string.poi_details_btn_url);
            webButton.setEnabled(true);
        } else {
            webButton.setText(jp.co.draralor.walknavi.vmap.R.string.poi_details_btn_url);
            webButton.setEnabled(false);
        }
        
        // Each route-point button dismisses the dialog first, then reports its constant to the
        // listener.
        fromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                mListener.onActionSelected(SET_DEPART_POINT);
            }
        });
        toButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                mListener.onActionSelected(SET_ARRIVE_POINT);
            }
        });
        customButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                mListener.onActionSelected(SET_CUSTOM_POINT);
            }
        });

        updatePoiButtons();
    }

    private void updatePoiButtons() {
        // SET_DEPART_POINT shows from and to; SET_ARRIVE_POINT shows only from; SET_CUSTOM_POINT
        // shows only to; 4 hides all three; 5 shows only custom. Any other value leaves the
        // visibility from the previous display unchanged.
        switch (mViewType) {
        case SET_DEPART_POINT:
            fromButton.setVisibility(View.VISIBLE);
            toButton.setVisibility(View.VISIBLE);
            customButton.setVisibility(View.GONE);
            break;
        case SET_ARRIVE_POINT:
            fromButton.setVisibility(View.VISIBLE);
            toButton.setVisibility(View.GONE);
            customButton.setVisibility(View.GONE);
            break;
        case SET_CUSTOM_POINT:
            fromButton.setVisibility(View.GONE);
            toButton.setVisibility(View.VISIBLE);
            customButton.setVisibility(View.GONE);
            break;
        case 4:
            fromButton.setVisibility(View.GONE);
            toButton.setVisibility(View.GONE);
            customButton.setVisibility(View.GONE);
            break;
        case 5:
            fromButton.setVisibility(View.GONE);
            toButton.setVisibility(View.GONE);
            customButton.setVisibility(View.VISIBLE);
            break;
        }
    }

    public void clear() {
        // With the point set to null, the pending task in show sees a mismatch and neither updates
        // nor shows the dialog.
        searchResult = null;
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    private Bitmap scaleImage(Context context, Bitmap bitmap) {
        // The target width is 80% of the screen width, and the height is weighted by 1.2. Example
        // for a 1000 px screen: a 400x300 image gives max(400, 360) = 400, ratio 2.0, so 800x600.
        // A 300x400 image gives max(300, 480) = 480, ratio 1.667, so 500x666. Small images are
        // enlarged as well.
        double dimensions = context.getResources().getDisplayMetrics().widthPixels * 0.8;
        int originalBitWidth = bitmap.getWidth();
        int originalBitHeight = bitmap.getHeight();
        double widthRatio = dimensions / Math.max(originalBitWidth, originalBitHeight * 1.2);
        return Bitmap.createScaledBitmap(bitmap, (int) (originalBitWidth * widthRatio), (int) (originalBitHeight * widthRatio), true);
    }

}
