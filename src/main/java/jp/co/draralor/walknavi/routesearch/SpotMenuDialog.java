/*
 * A dialog menu for one spot on a route search result: a title with icon, favourite star and
 * line-colour dividers, and buttons for re-searching from the spot, a nearby map, a previous/next
 * overview, station facilities, a timetable and a taxi. Callers set it up through usePrevious,
 * setStop, setRouteBlock and setInBetweenHasDetails before it is shown. setRouteBlock reads
 * isPrevious and stop, so those two must be set first. onCreateDialog builds every view from the
 * fields these setters fill. Each enabled button dismisses the menu and starts an AsyncTask inner
 * class that reads the same shared fields and opens a follow-up dialog or refreshes the result
 * layout in onPostExecute.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.DialogTitle;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.models.FavoriteInfo;
import jp.co.draralor.libs.norikae.RouteBlock;
import jp.co.draralor.libs.norikae.Stop;
import jp.co.draralor.libs.norikae.Timetable;
import jp.co.draralor.libs.poi.PoiLib;
import jp.co.draralor.libs.stationservices.StationServicesAPILib;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.favoriteHistoryMgr.FavoritesMgr;
import jp.co.draralor.walknavi.poi.CategoryMgr;
import jp.co.draralor.walknavi.poi.PoiDetailsDialog;
import jp.co.draralor.walknavi.stationservice.StationServiceDialog;
import jp.co.draralor.walknavi.timetable.TimetableDialog;
import jp.co.draralor.walknavi.timetable.TimetableSelectorDialog;
import jp.co.draralor.walknavi.vmap.R;

@SuppressWarnings("deprecation")
public class SpotMenuDialog extends DialogFragment {
	/**
	 * Action code sent to the listener together with the block index when the taxi button is
	 * pressed.
	 */
	public static final int TAXI = 6;

	private RouteBlock block;
	private Stop stop;
	private PointInfo point;
	private String lineName;
	private String spotName;
	/**
	 * Set by usePrevious; makes the menu describe the block's previous point and line instead of
	 * its own.
	 */
	private boolean isPrevious = false;
	/**
	 * Lets the facilities button be enabled even when neither the point nor the previous point
	 * reports facility details.
	 */
	private boolean inBetweenHasDetails = false;
	private int    blockType;

	private AlertDialog mDialog;
	private ImageView favoriteIconView;
	/**
	 * Favourites key for the shown spot, computed in onCreateDialog and read by the star listener
	 * and SaveFavoriteTask.
	 */
	private String    mPoiCode;

	/**
	 * The poi-details, save-favourite and timetable tasks are reset to null in onPostExecute, and
	 * their click handlers start a new one only while the field is null, so repeated taps do not
	 * stack requests; the other task fields are overwritten on every tap.
	 */
	private GetPoiDetailsTask        mGetPoiDetailsTask;
	private SaveFavoriteTask         mSaveFavoriteTask;
	private UpdateFromPointTask      mUpdateFromPointTask;
	private GetNearbyMapTask         mGetNearbyMapTask;
	private GetPreviousNextTask      mGetPreviousNextTask;
	private GetStationFacilitiesTask mGetStationFacilitiesTask;
	private GetTimetableTask         mGetTimetableTask;

	private Listener mListener;

	/**
	 * The star's tag holds 1 when the spot is a favourite and 0 otherwise. Removal happens at
	 * once, while adding goes through SaveFavoriteTask, which switches the tag to 1 only after the
	 * favourite is stored.
	 */
	private View.OnClickListener favoriteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isFavorite = (int)v.getTag() == 1;

			if (isFavorite) {
				FavoritesMgr.removeFavoriteInfo(mPoiCode);

				favoriteIconView.setImageResource(R.drawable.cmn_btn_favorite_disable);
				favoriteIconView.setTag(0);
			}else {
				if (mSaveFavoriteTask == null) {
					mSaveFavoriteTask = new SaveFavoriteTask();
					mSaveFavoriteTask.execute(point);
				}
			}
		}
	};

	/**
	 * Must be set before the taxi button is pressed, since that handler calls the listener
	 * directly.
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		// Created empty first so that, when setRouteBlock was never called, an empty dialog is
		// returned instead of a menu.
		mDialog = new AlertDialog.Builder(requireActivity()).create();

		if (block == null || point == null) {
			return mDialog;
		}

		//
		// Set title view
		//
		View titleView = inflater.inflate(R.layout.spot_menu_title, (ViewGroup) mDialog.findViewById(jp.co.draralor.jid.R.id.topPanel));
		((ImageView)(titleView.findViewById(R.id.poiIcon))).setImageResource(getIconResourceIdFromPointInfo(point));

        String arrivalText;
        // For point types 2 and 4 the subtitle appears only when the block has a line name, but it
        // shows the lineName field chosen in setRouteBlock, which can be the previous block's
        // line.
        if (point.getType()==2||point.getType()==4) {
            arrivalText= block.getLineName();
            if (arrivalText != null) {
                DialogTitle subTitle = ((DialogTitle) titleView.findViewById(R.id.alertSubtitle));
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(lineName);
            }
        }

		DialogTitle alertTitle = ((DialogTitle)titleView.findViewById(jp.co.draralor.jid.R.id.alertTitle));
		// Title precedence: the stop's name, then the previous point's name when isPrevious, else
		// the block's own point; GetNearbyMapTask later reuses spotName as the map title.
		if (stop != null) {
			spotName = stop.getName();
		}
		else if (isPrevious) {
			spotName = block.getPreviousPointInfo().getName();
		}
		else {
			spotName = block.getPointInfo().getName();
		}
		alertTitle.setText(spotName);

		// Type 5 points with a non-empty POI code get a cyan title that opens the POI details
		// dialog when tapped.
		if (point.getType() == 5 && !point.getPoiCode().equals("")) {
			alertTitle.setTextColor(getResources().getColor(jp.co.draralor.suggest.R.color.cyan ));
			alertTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mGetPoiDetailsTask == null) {
						mGetPoiDetailsTask = new GetPoiDetailsTask();
						mGetPoiDetailsTask.execute();
					}
				}
			});
		}

		favoriteIconView = ((ImageView)titleView.findViewById(R.id.pointFavoriteStar) );
		// The star is hidden for the user's own location; INVISIBLE keeps its space in the title
		// layout.
		if (block.getPointInfo() != null && block.getPointInfo().isUserLoc()) {
			favoriteIconView.setVisibility(View.INVISIBLE);
		}

		// For a stop without a bus company, the key is the station code from the stop name. For a
		// bus stop, it is the first two characters of the previous block's POI code, then the stop
		// name and the company in 〔〕 brackets. Example: prefix "AB", stop "X", company "Y" gives
		// "ABX〔Y〕". SaveFavoriteTask drops those two characters again, giving "X〔Y〕", the same
		// form setRouteBlock builds.
		mPoiCode = point.getPoiCode();
		if (stop != null) {
			if (block.getBusCompanyName() == null) {
				mPoiCode = AppCmm.getStationPoiCode(stop.getName());
			}else {
				mPoiCode = block.getPreviousBlock().getPointInfo().getPoiCode().substring(0, 2) +
						stop.getName() +
						"\u3014" +
						block.getBusCompanyName() +
						"\u3015";
			}
		}
		boolean isFavorite = (FavoritesMgr.findFavoriteInfo(mPoiCode) != null);
		favoriteIconView.setTag(isFavorite?1:0);
		favoriteIconView.setImageResource(isFavorite ? R.drawable.cmn_btn_favorite_enable : R.drawable.cmn_btn_favorite_disable);
		favoriteIconView.setOnClickListener(favoriteOnClickListener);

		// Using line color for divider view
		View lineViewPrimary = titleView.findViewById(R.id.spot_menu_line_primary);
		View lineViewSecondary = titleView.findViewById(R.id.spot_menu_line_secondary);
        // Dividers are transparent for points not of type 2 or 4, for the user-location title, or
        // for a last block whose previous line type is "E". Otherwise the current block's colours
        // are used when blockType is 5 or when the menu is not for the previous point and the next
        // block exists and is not "E". In all remaining cases the previous block's colours are
        // used. Each colour list is read at indices 0 and 1.
        if ((point.getType() != 2 && point.getType() != 4) ||
				alertTitle.getText().equals(getString(jp.co.draralor.map.R.string.cmn_user_location)) ||
				block.getNextBlock() == null && block.getPreviousBlock().getLineType().equals("E")) {
			lineViewPrimary.setBackgroundColor(Color.TRANSPARENT);
			lineViewSecondary.setBackgroundColor(Color.TRANSPARENT);
		}
        else if (blockType == 5||(!isPrevious && !(block.getNextBlock() == null || block.getNextBlock().getLineType().equals("E")))) {
            lineViewPrimary.setBackgroundColor(block.getLineColors().get(0));
            lineViewSecondary.setBackgroundColor(block.getLineColors().get(1));
        }
        else {
            lineViewPrimary.setBackgroundColor(block.getPreviousLineColors().get(0));
            lineViewSecondary.setBackgroundColor(block.getPreviousLineColors().get(1));
        }

		mDialog.setCustomTitle(titleView);

		//
		// Set content view
		//
		View contentView = inflater.inflate(R.layout.spot_menu_content, (ViewGroup) mDialog.findViewById(jp.co.draralor.jid.R.id.contentPanel));
		ImageButton btnResearch = (ImageButton)contentView.findViewById(R.id.btn_spot_menu_research);
		// Re-searching from this spot needs a following block; without one the button shows its
		// disabled image.
		if (block.getNextBlock() != null) {
			btnResearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress indicator shown here is hidden by
					// UpdateFromPointTask.onPostExecute whatever the result.
					mDialog.dismiss();
					RouteSearchResultLayout.showProgress();
					mUpdateFromPointTask = new UpdateFromPointTask();
					mUpdateFromPointTask.execute(point);
				}
			});
		}else {
			btnResearch.setImageResource(R.drawable.btn_spot_menu_research_disabled);
			btnResearch.setClickable(false);
			btnResearch.setEnabled(false);
		}

		ImageButton btnMap = ((ImageButton)contentView.findViewById(R.id.btn_spot_menu_nearby_map));
		// Always enabled; GetNearbyMapTask looks up the location when the point has none.
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				mGetNearbyMapTask = new GetNearbyMapTask();
				mGetNearbyMapTask.execute(point);
			}
		});

		ImageButton btnOverview = (ImageButton)contentView.findViewById(R.id.btn_spot_menu_previous_next);
		// The overview is disabled when there is no next block, when the next line type is "E" or
		// "N", when blockType is 5, or when isPrevious is set. In the disabled case the layout's
		// default image is kept.
		if (block.getNextBlock() == null || block.getNextBlock().getLineType().equals("E") || block.getNextBlock().getLineType().equals("N") || blockType == 5 || isPrevious) {
            btnOverview.setClickable(false);
            btnOverview.setEnabled(false);
        }
		else {
			btnOverview.setImageResource(R.drawable.btn_spot_menu_previous_next);
			btnOverview.setClickable(true);
			btnOverview.setEnabled(true);

			btnOverview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    mDialog.dismiss();
					mGetPreviousNextTask = new GetPreviousNextTask();
					mGetPreviousNextTask.execute();
				}
			});
		}

		ImageButton btnFacilities = (ImageButton)contentView.findViewById(R.id.btn_spot_menu_facilities);
		// Enabled when inBetweenHasDetails is set, when the point has facility details, or when
		// isPrevious is set and the previous point has them.
		if (!inBetweenHasDetails && !point.hasFacilityDetails() && (!isPrevious || block.getPreviousPointInfo() == null || !block.getPreviousPointInfo().hasFacilityDetails())) {
			btnFacilities.setClickable(false);
			btnFacilities.setEnabled(false);
		}
		else {
			btnFacilities.setImageResource(R.drawable.btn_spot_menu_facilities);
			btnFacilities.setClickable(true);
			btnFacilities.setEnabled(true);

			btnFacilities.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					// The current block's line is used only when the menu is not for the previous
					// point, a non-"E" next block exists and the point has details; otherwise the
					// previous block's line is used. This local variable hides the lineName field.
					String lineName = (!isPrevious && block.getNextBlock() != null && !block.getNextBlock().getLineType().equals("E") && point.hasFacilityDetails()) ?
							SpotMenuDialog.this.block.getLineName() : SpotMenuDialog.this.block.getPreviousBlock().getLineName();
                    mGetStationFacilitiesTask = new GetStationFacilitiesTask();
					mGetStationFacilitiesTask.execute(lineName, point.getNameOrg());
				}
			});
		}

		ImageButton btnTimetable = (ImageButton)contentView.findViewById(R.id.btn_spot_menu_timetable);
		// The timetable needs a block that is not type 5, a following non-"E" block, a point of
		// type 2 or 4, and isPrevious unset.
		if (block.getType() == 5 || block.getNextBlock() == null || (point.getType() != 2 && point.getType() != 4) || block.getNextBlock().getLineType().equals("E") || isPrevious) {
			btnTimetable.setImageResource(R.drawable.btn_spot_menu_timetable_disabled);
			btnTimetable.setClickable(false);
			btnTimetable.setEnabled(false);
		}
		else {
			btnTimetable.setClickable(true);
			btnTimetable.setEnabled(true);
            // Users who are neither valid paid users nor have the timetable active get the
            // paid-feature image, and the click goes to the paid-feature handler instead.
            if (!AccountPreferences.isValidPaidUser()&&!AccountPreferences.isTimetableActive()) {
                btnTimetable.setImageResource(R.drawable.btn_spot_menu_timetable_paid);
                btnTimetable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        AppCmm.handlePaidFeature();
                    }
                });
            }else {
                btnTimetable.setImageResource(R.drawable.btn_spot_menu_timetable);
				btnTimetable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
						if (mGetTimetableTask == null) {
							mGetTimetableTask = new GetTimetableTask();
							mGetTimetableTask.setRouteBlock(SpotMenuDialog.this.block);
							mGetTimetableTask.execute();
						}
                    }
                });
            }
		}

		ImageButton btnTaxi = (ImageButton)contentView.findViewById(R.id.btn_spot_menu_taxi);
		// A taxi is offered only from a block that is not type 5, has a following block and is not
		// shown as the previous point.
		if (block.getType() == 5 || block.getNextBlock() == null || isPrevious) {
			btnTaxi.setImageResource(R.drawable.btn_spot_menu_taxi_disabled);
			btnTaxi.setClickable(false);
			btnTaxi.setEnabled(false);
		}else {
			btnTaxi.setClickable(true);
			btnTaxi.setEnabled(true);

			btnTaxi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					mListener.onSpotActionSelected(block.getBlockIndex(), TAXI);
				}
			});
		}

		mDialog.setView(contentView);
		return mDialog;
	}

	//
	// Set route object details
	//
	public void usePrevious() {
		// Must be called before setRouteBlock, which reads this flag.
		isPrevious = true;
	}
	public void setStop(Stop stop) {
		this.stop = stop;
	}
	/**
	 * Without a stop, isPrevious selects the previous line and point. An "E" block with a
	 * predecessor takes that predecessor's line name but keeps its own point. Any other block uses
	 * its own line and point. With a stop, a new PointInfo is built whose type comes from the
	 * block's line type, and type 4 names get the bus company appended in 〔〕 brackets.
	 */
	public void setRouteBlock(RouteBlock routeBlock) {
		this.block = routeBlock;
        blockType=block.getType();
		if (stop == null) {
			if (isPrevious) {
				lineName = block.getPreviousLineName();
				point = block.getPreviousPointInfo();
			}
			else {
				if (block.getLineType().equals("E") && block.getPreviousBlock() != null) {
					lineName = block.getPreviousBlock().getLineName();
					point = block.getPointInfo();
				}else {
					lineName = block.getLineName();
					point = block.getPointInfo();
				}
			}
		}else {
			lineName = block.getLineName();

			point = new PointInfo();
			String name = stop.getName();
			int type = convertLineTypeToPointType(block.getLineType());
			if (type == 4 && block.getBusCompanyName() != null) {
				name = name + "\u3014" + block.getBusCompanyName() + "\u3015";
			}
			point.setTypeAndName(type, name);
		}
	}
	public void setInBetweenHasDetails(boolean inBetweenHasDetails) {
		this.inBetweenHasDetails = inBetweenHasDetails;
	}
	/**
	 * matches tests the whole string, so only single letters map: "B" gives 2, "F" gives 4, while
	 * "E" or "FA" give 1.
	 */
	private int convertLineTypeToPointType(String lineType) {
		if (lineType.matches("[ABCDIJK]")) {
			return 2;
		}
		else if (lineType.matches("[FM]")) {
			return 4;
		}
		else {
			return 1;
		}
	}
	/**
	 * Checks run in order, so the user-location icon applies only when getTypeEx is none of 2,
	 * 101, 4, 102 or 5. Type 2 icons depend on the block's line type and the lineName field.
	 */
	private int getIconResourceIdFromPointInfo(PointInfo point) {
		int resId;
		if (point.getTypeEx() == 2) {
			resId = ResourceFactory.getTrainIcon(block.getLineType(), lineName);
		}
		else if (point.getTypeEx() == 101) {
			resId = R.drawable.sgr_style01_sgr_airport;
		}
		else if (point.getTypeEx() == 4) {
			resId = R.drawable.sgr_style01_sgr_bus;
		}
		else if (point.getTypeEx() == 102) {
			resId = R.drawable.sgr_style01_sgr_ferry;
		}else if (point.getTypeEx() == 5) {
			resId = CategoryMgr.getCategoryIcon(point.getPoiCategoryCode());
		}else if (point.isUserLoc()){
			resId = R.drawable.sgr_style01_sgr_current;
		}
		else {
			resId = R.drawable.sgr_style01_sgr_spot;
		}
		return resId;
	}

	/**
	 * Fetches full spot details off the UI thread; a null result closes nothing and shows nothing.
	 */
	private class GetPoiDetailsTask extends android.os.AsyncTask<Void, Void, PointInfo> {
		@Override
		protected PointInfo doInBackground(Void... voids) {
			return PoiLib.getSpotDetails(point);
		}

		@Override
		protected void onPostExecute(PointInfo result) {
			mGetPoiDetailsTask = null;
			if (result == null) {
				return;
			}
			PoiDetailsDialog fragment = new PoiDetailsDialog(getActivity(), null);
			fragment.setViewType(4);
			fragment.show(result);
		}
	}

	/**
	 * Queries a text timetable for the point and lineName field; result 0 shows the text in a
	 * plain alert, any other result shows a fixed failure message.
	 */
	private class GetTimetableTaskV2 extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... strings) {
			return Search.getTimetableV2(point, lineName);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				String text = Search.getTimetableTextResult();
				new AlertDialog.Builder(AppCmm.getActivity(), jp.co.draralor.suggest.R.style.ThemeAppCompatDialog)
						.setMessage(text)
						.show();

			}
			else {
				AppCmm.showConfirmDialog("時刻表を取得できませんでした。");
			}
		}
	}

	/**
	 * setRouteBlock must be called before execute, since it fills every query field.
	 */
	private class GetTimetableTask extends AsyncTask<String, Void, Integer> {
		private PointInfo mFromPoint, mToPoint;
		private String mDepartLine, mArriveLine;
		private int mLoopDirection;
		private RouteBlock mRouteBlock;

		public void setRouteBlock(RouteBlock block) {
			mRouteBlock = block;
			mFromPoint  = mRouteBlock.getPointInfo();
			mDepartLine = mRouteBlock.getLineName();

			// Skip non-stop direct blocks to find the arrival block
			RouteBlock tmp = mRouteBlock.getNextBlock().getNextBlock();
			for (; tmp.isNonStopDirect(); tmp = tmp.getNextBlock().getNextBlock());

			// The arrival block's previous point and line are preferred, falling back to its own
			// point and its previous block's line name.
			mToPoint    = tmp.getPreviousPointInfo() != null ? tmp.getPreviousPointInfo() : tmp.getPointInfo();
			mArriveLine = tmp.getPreviousLineName() != null ? tmp.getPreviousLineName() : tmp.getPreviousBlock().getLineName();

			// Default
			mLoopDirection = mRouteBlock.getLoopDirection();
		}

		/**
		 * Must come after setRouteBlock, which resets the direction to the block's default.
		 */
		public void setLoopDirection(int loopDirection) {
			mLoopDirection = loopDirection;
		}

		@Override
		protected Integer doInBackground(String... params) {
			return Search.getTimetable(mFromPoint, mToPoint, mDepartLine, mArriveLine, mLoopDirection);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so the timetable button can start a new request even after a failure.
			mGetTimetableTask = null;
			if (result != 0) {
				AppCmm.showConfirmDialog("時刻表を取得できませんでした。");
				return;
			}

			Timetable timetable	= Search.getTimetableResult();
			// Result code 2222 opens the timetable directly; any other code opens the selector
			// dialog with the same block and timetable.
			if (timetable.getResultCode() == 2222) {
				TimetableDialog dialog	= new TimetableDialog();

				dialog.setRouteBlock(mRouteBlock);
				dialog.setTimetable(timetable);
				dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "TimetableDialog");
			}else {
				TimetableSelectorDialog dialog	= new TimetableSelectorDialog();

				dialog.setRouteBlock(mRouteBlock);
				dialog.setTimetable(timetable);
				dialog.show(AppCmm.getActivity().getSupportFragmentManager(), "TimetableSelectorDialog");
			}
		}
	}
	/**
	 * Takes the shared communication busy flag only when it is free and remembers doing so, so
	 * onPostExecute releases only a flag this task set. A busy module yields -1 and the not-found
	 * message. Params are the line name then the station name.
	 */
	private class GetStationFacilitiesTask extends AsyncTask<String, Void, Integer> {
		String lineName, stationName;
		private boolean mHoldsBusyFlag;

		@Override
		protected Integer doInBackground(String... params) {
			if (CommModuleIF.isBusy()) {
				return -1;
			}
			CommModuleIF.setThreadBusyFlag(true);
			mHoldsBusyFlag = true;

			lineName = params[0];
			stationName = params[1];
			StationServicesAPILib.setParams(lineName, stationName);
			return StationServicesAPILib.getStationFacilities();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mHoldsBusyFlag) {
				CommModuleIF.setThreadBusyFlag(false);
			}

			if (result == 0) {
				StationServiceDialog ssDialog = new StationServiceDialog();
				Bundle args = new Bundle();
				args.putString("station", stationName);
				args.putString("line", lineName);
				ssDialog.setArguments(args);
				ssDialog.show(AppCmm.getActivity().getSupportFragmentManager(), "StationServiceDialog");
			}
			else {
				AppCmm.showConfirmDialog(AppCmm.getString(R.string.msg_station_service_not_found));
			}
		}
	}
	private class GetPreviousNextTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Negative route or path indices skip the request and yield -1, which shows the
			// not-available message.
			if (block.getRouteIndex() >= 0 && block.getPathIndex() >= 0) {
				return Search.getPreviousNextPathOverview(block.getRouteIndex(), block.getPathIndex());
			}else {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				PreviousNextDialog previousNextDialog = new PreviousNextDialog();
				previousNextDialog.setSearchPath(true);
				// The area label joins this block's name with the name of the block two steps
				// ahead.
				previousNextDialog.setAreaString(AppCmm.getString(R.string.route_summary, block.getName(), block.getNextBlock().getNextBlock().getName()));
				previousNextDialog.show(AppCmm.getActivity().getSupportFragmentManager(), "PreviousNextDialog");
			}else {
				AppCmm.showConfirmDialog(AppCmm.getString(R.string.route_search_msg_overview_path_not_available));
			}
		}
	}
	/**
	 * A point that already has coordinates is used as is; otherwise its location is looked up,
	 * except for bus stops whose name has no 〔 bracket.
	 */
	private class GetNearbyMapTask extends AsyncTask<PointInfo, Void, PointInfo> {
		@Override
		protected PointInfo doInBackground(PointInfo... params) {
			PointInfo pInfo = params[0];
			if (pInfo.getLatLon() == null) {
				if (pInfo.getType() == 4 && !pInfo.getName().contains("\u3014")) {
					// Bus stop without operator name: no location lookup
					return null;
				}
				return AppCmm.updatePointInfo(pInfo);
			}
			return pInfo;
		}

		@Override
		protected void onPostExecute(PointInfo result) {
			if (result == null || result.getLatLon() == null) {
				AppCmm.showConfirmDialog(AppCmm.getString(R.string.msg_spot_nearby_map_not_available));
			}else {
				// Replaces the shared point, so later map data uses the resolved location.
				point = result;
				NearbyMapLayout.setData(block, point);
				NearbyMapLayout.setTitle(lineName, spotName);
				AppCmm.postShowView(8);
			}
		}
	}
	/**
	 * Uses the same busy-flag protocol as GetStationFacilitiesTask. Type 2 and 4 points are
	 * refreshed before becoming the new origin, and type 7 sets a null origin. A result of 0
	 * rebuilds the result layout at position 1 with the overview shown.
	 */
	private class UpdateFromPointTask extends AsyncTask<PointInfo, Void, Integer> {
		private boolean mHoldsBusyFlag;
		@Override
    	protected Integer doInBackground(PointInfo... params) {
			if (CommModuleIF.isBusy()) {
				return -1;
			}

			CommModuleIF.setThreadBusyFlag(true);
			mHoldsBusyFlag = true;
			PointInfo fromPoint = params[0];

			int type = fromPoint.getType();
			if (type == 2 || type == 4) {
				fromPoint = AppCmm.updatePointInfo(fromPoint);
			}

			if (type == 7) {
				AppCmm.setFromToPoiInfo(true, null, false, false);
			}
			else {
				AppCmm.setFromToPoiInfo(true, fromPoint, false, true);
			}
			return Search.research();
    	}
    	@Override
    	protected void onPostExecute(Integer result) {
    		if (mHoldsBusyFlag) {
    			CommModuleIF.setThreadBusyFlag(false);
    		}
    		RouteSearchResultLayout.hideProgress();

    		if (result == 0) {
    			RouteSearchResultLayout.resetViews();
	    		RouteSearchResultLayout.setShowOverview(true);
	            RouteSearchResultLayout.setPosition(1);
	    		RouteSearchResultLayout.initViews();
    		}
    		else {
    			AppCmm.showConfirmDialog(AppCmm.getString(R.string.msg_research_failure));
    		}
    	}
	}
	/**
	 * Type 2 and 4 points are resolved through updatePointInfo before saving, and other types are
	 * saved as given. The point passed in is the shared point field, so the bus rename also
	 * changes what the menu holds.
	 */
	private class SaveFavoriteTask extends AsyncTask<PointInfo, Void, PointInfo> {
		@Override
		protected PointInfo doInBackground(PointInfo... params) {
			PointInfo pInfo = params[0];
			int type = pInfo.getType();

			if (type == 2 || type == 4) {
				if (type == 4) {
					// Bus points are renamed to their favourite key minus its first two characters
					// before lookup. A key shorter than two characters throws.
					pInfo.setTypeAndName(4, mPoiCode.substring(2));
				}
				return AppCmm.updatePointInfo(pInfo);
			}
			return pInfo;
		}

		@Override
		protected void onPostExecute(PointInfo result) {
			// Cleared first so a later tap can retry even when the result is null or the list is
			// full.
			mSaveFavoriteTask = null;
			if (result != null) {
				// When the favourites list is full nothing is added and the star stays off.
				if (!FavoritesMgr.isFull()) {
					FavoriteInfo favoriteInfo = new FavoriteInfo(result.getType(), result.getLatLon(), result.getNameOrg(), result.getAddress(), result.getPoiCode());
					favoriteInfo.poiCategoryCode = result.getPoiCategoryCode();
					FavoritesMgr.addFavoriteInfo(favoriteInfo);

					favoriteIconView.setImageResource(R.drawable.cmn_btn_favorite_enable);
					favoriteIconView.setTag(1);
				}
			}
		}
	}

	public interface Listener {
		void onSpotActionSelected(int blockIndex, int actionType);
	}
}
