/*
 * Runs walking navigation along a route held by WrtLib. naviStart draws the route, resets the
 * guide views and optionally loads simulated points, then starts a background thread that reads
 * the last GPS location once per navi timer interval. Each fix goes through calcCurrentLoc, which
 * finds the nearest node, projects the fix onto that node's segment and picks a phase;
 * doNaviAction then speaks, shows messages and updates the map for that phase. View changes go
 * through postUITask, whose runnables read the static currentLoc, prevLink and autoMovingMode that
 * the thread writes. naviStop sets stopFlag and waits until the thread clears isRunning.
 */
package jp.co.draralor.sharedModules.navi;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.draralor.common.LatLon;
import jp.co.draralor.common.PointInfo;
import jp.co.draralor.common.utils.LogEx;
import jp.co.draralor.common.utils.TextUtils;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.libs.gps.GPSLib;
import jp.co.draralor.libs.gps.LocationInfo;
import jp.co.draralor.libs.wrt.WrtLib;
import jp.co.draralor.libs.wrt.WrtNodeInfo;
import jp.co.draralor.libs.wrt.WrtSymbolInfo;
import jp.co.draralor.map.MapUtil;
import jp.co.draralor.map.MapView;
import jp.co.draralor.sharedModuleIF.CommModuleIF;
import jp.co.draralor.sharedModuleIF.NaviModuleIF;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.vmap.R;

public class WrtNavi {
	/**
	 * Phases set by calcCurrentLoc and dispatched in doNaviAction's switch.
	 */
	private static final int PhaseOnRoute		=  0;
	private static final int PhaseOutOfRoute	=  1;
	private static final int PhaseTimeoutPause	=  2;
	private static final int PhaseProjError		=  3;
	private static final int PhaseArrived		=  4;
	private static final int PhaseTimeoutStop	=  9;

	/**
	 * Task ids handled by the switch inside postUITask.
	 */
	private static final int TASK_ROLL_LISTVIEW				=  1;
	private static final int TASK_NAVI_ROLL_LISTVIEW		=  2;
	private static final int TASK_SHOW_RE_SEARCH			=  3;
	private static final int TASK_HIDE_RE_SEARCH			=  4;
	private static final int TASK_CHANGE_SEEKBAR			=  5;
	private static final int TASK_CHANGE_SEEKBAR_TOEND		=  6;
	private static final int TASK_GUIDE_NOTIFY_DATA_SET_CHANGED = 7;
	private static final int TASK_UPDATE_DISTANCE			=  8;
	private static final int TASK_CLEAR_GUIDEBOX			=  9;
	private static final int TASK_SHOW_START_OF_ROUTE		= 10;

	/**
	 * isRunning stays true from startNaviThread until the loop exits, while stopFlag asks the loop
	 * to end; both are volatile because naviStop sets and polls them from another thread.
	 */
	private static volatile boolean isRunning = false;
	private static volatile boolean stopFlag = true;
	/**
	 * When true, the map follows the position, extra guidance is spoken and simulation advances;
	 * showNaviPoint clears it while the user browses a link.
	 */
	private static boolean autoMovingMode = true;
	/**
	 * Interval passed to speakExtraGuide; it stays at Integer.MAX_VALUE until
	 * updateNaviExSpeakTime runs.
	 */
	private static int exSpeakInterval = Integer.MAX_VALUE;

	private static int logId = 0;
	/**
	 * Last drawn position, written by updateMapView and read by the UI tasks for link lookup and
	 * remaining distance.
	 */
	private static LatLon   currentLoc = null;
	/**
	 * A non-null simPoints switches the thread loop into simulation; simPoiIdx is the next point
	 * to feed.
	 */
	private static LatLon[] simPoints = null;
	private static int      simPoiIdx = 0;
	/**
	 * Link whose image and distance were last shown; -1 forces the next roll to refresh them.
	 */
	private static int      prevLink = -1;

	/**
	 * Per-run tracking state, created fresh by each navi thread, updated by calcCurrentLoc and
	 * read by doNaviAction.
	 */
	private static class CurStatus {
		int currentNode = -1;
		int prevNode = -1;
		LatLon projLoc = null;
		boolean flagOnRoute = true;
		boolean flagOnRouteChanged = false;
		/**
		 * Grows by one navi timer period per fix taken more than 50 m from the route, and resets
		 * to 0 back on the route.
		 */
		int outOfRouteTimer = 0;	// msec
		int phase = PhaseOnRoute;
	}

	public static void setLogId(int lid) {
		logId = lid;
		TextSpeech.setLogId(lid);
	}

	/**
	 * Sets up the map and guide views first, because the thread started at the end reads the
	 * route, the timers and the simulation points prepared here.
	 */
	public static void naviStart() {
		MapView mapView = NaviModuleIF.getMapView();
		mapView.drawNaviRoute(WrtLib.getLinkAttrIntArray(), false);
		mapView.setZoom(NaviModuleIF.getNaviZoom());
		WrtNaviLayout.initNaviViews();
		CommModuleIF.hideMessage(true);
		if (NaviModuleIF.isVoiceSoundOn()) {
			if (!TextSpeech.enabled()) {
				showTTSErrorDialog();
			}
		}
		WrtLib.initOnNaviStarting(NaviModuleIF.isVibrationOn());
		updateNaviExSpeakTime();
		postUITask(TASK_CLEAR_GUIDEBOX);
		postUITask(TASK_GUIDE_NOTIFY_DATA_SET_CHANGED);
		WrtNaviLayout.setNaviInfo(WrtLib.getTotalDistance());

		if (NaviModuleIF.isNaviSimMode()) {
			// Simulation points are taken at the current navi zoom with a parameter of 256, and
			// playback restarts from index 0.
			simPoints = WrtLib.getSimulateNaviPoint(NaviModuleIF.getNaviZoom(), 256);
			simPoiIdx = 0;
		} else {
			simPoints = null;
			simPoiIdx = 0;
		}
		startNaviThread();
	}

	/**
	 * Clears the trail and the old route, sets the node path and fits the map to it, then labels
	 * the exits of both end points and every map symbol before drawing the end markers and
	 * rendering.
	 */
	public static void initRouteMapView(boolean isRefitCenter) {
		MapView mapView = NaviModuleIF.getMapView();
		mapView.setLocationHistory(null);
		mapView.clearRoute();
		mapView.setPath(WrtLib.getNodeIntArray());
		mapView.adjustMapToPath(isRefitCenter);
		mapView.clearHighlightStrings();
		PointInfo point;
		LatLon latlon;
		String hlstr;
		// Pass 0 labels the from point and pass 1 labels the to point.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				point = WrtLib.getFromPoint();
			} else {
				point = WrtLib.getToPoint();
			}
			latlon = point.getExitLatLon();
			hlstr = point.getExitName();
			// Exits without a position or with an empty name get no label; exit labels carry an
			// empty tcode byte array.
			if (latlon != null && hlstr != null && !hlstr.equals("")) {
				LogEx.putLogF(logId, "HighlightString: %s [EXIT]", hlstr);
				mapView.setHighlightString(
						latlon,
						TextUtils.convertHighlightString(hlstr),
						TextUtils.stringToBytes("", "US-ASCII")
						);
			}
		}
		for (WrtSymbolInfo s : WrtLib.getMapSymbolList()) {
			LogEx.putLogF(logId, "HighlightString: %s tcode=%s", s.getName(), s.getTcode());
			mapView.setHighlightString(
					s.getLatLon(),
					TextUtils.convertHighlightString(s.getName()),
					TextUtils.stringToBytes(s.getTcode(), "US-ASCII")
					);
		}
		mapView.drawFromPoint(WrtLib.getWrtFromLatLon(), false);
		mapView.drawToPoint(WrtLib.getWrtToLatLon(), false);
		mapView.requestRender();
	}

	/**
	 * Blocks the caller and polls every 100 ms until the thread leaves its loop, which can take up
	 * to one navi timer sleep. When no thread is running it returns at once.
	 */
	public static void naviStop() {
		stopFlag = true;
		while (isRunning) {
			sleep(100);
		}
		WrtLib.stopSpeakGuide();
	}

	public static void setDemoBtnVisibility(boolean isVisible) {
		WrtNaviLayout.setDemoBtnVisibility(isVisible);
	}

	/**
	 * Ignored while busy. It stops navigation, then searches on a new thread from the user's
	 * current location. If the search returns nonzero, the original from point is restored so the
	 * old route's start stays valid.
	 */
	public static void researchWalkRoute() {
		if (CommModuleIF.isBusy()) return;
		naviStop();
		new Thread(new Runnable() {
			public void run() {
				CommModuleIF.setThreadBusyFlag(true);
				CommModuleIF.putFlushMessage(R.string.navi_msg_route_search_start);
				PointInfo point = CommModuleIF.getUserLocPointInfo();
				PointInfo orgPoint = WrtLib.getFromPoint();
				WrtLib.setFromPoint(point);
				if (WrtLib.searchRoute(
						point.getLatLon(),
						CommModuleIF.getUUID(),
						CommModuleIF.isDebugBuild()
						) == 0) {
					NaviModuleIF.showWalkRouteTabView();
				} else {
					CommModuleIF.putFlushMessage(R.string.navi_msg_route_not_found);
					WrtLib.setFromPoint(orgPoint);
				}
				CommModuleIF.setThreadBusyFlag(false);
			}
		}).start();
	}

	/**
	 * The dialog is built inside a posted task; Yes opens the system location source settings in a
	 * new task.
	 */
	public static void showGpsOnDialog() {
		AppCmm.postTaskAction(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppCmm.getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(jp.co.draralor.map.R.string.app_name);
				builder.setMessage(R.string.gps_msg_open_settings);
				builder.setPositiveButton( jp.co.draralor.map.R.string.cmn_yes, new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Intent webIntent = new Intent();
						webIntent.setAction( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
						webIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						AppCmm.getContext().startActivity( webIntent );
					}
				});
				builder.setNegativeButton( jp.co.draralor.map.R.string.cmn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Builds the dialog directly on the calling thread; naviStart calls it when voice is on but
	 * TTS is not enabled.
	 */
	static void showTTSErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AppCmm.getActivity(),
				jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog
		);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(jp.co.draralor.map.R.string.cmn_confirm)
				.setMessage(jp.co.draralor.map.R.string.cmn_msg_tts_error)
				.setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
				.show();
	}

	/**
	 * Reports !stopFlag, so it turns false as soon as a stop is requested, even while the thread
	 * is still finishing its iteration.
	 */
	public static boolean isRunning() {
		return !stopFlag;
	}

	/**
	 * Turning auto mode back on jumps the guide list to the link being walked.
	 */
	public static void setAutoMovingMode(boolean isAuto) {
		autoMovingMode = isAuto;
		if (autoMovingMode) {
			WrtNaviLayout.setNaviListSection(WrtLib.getCurrentLink());
		}
	}

	public static boolean isAutoMovingMode() {
		return autoMovingMode;
	}

	/**
	 * Stores the position for later UI tasks; the route attributes are redrawn only when
	 * chgCurLink is set.
	 */
	public static void updateMapView(LatLon currentLoc, boolean chgCurLink) {
		WrtNavi.currentLoc = currentLoc;
		MapView mapView = NaviModuleIF.getMapView();
		if (chgCurLink) {
			mapView.drawNaviRoute(WrtLib.getLinkAttrIntArray(), false);
		}
		mapView.drawCurPoint(currentLoc, autoMovingMode);
	}

	/**
	 * Rotates only when compass auto-rotation is off and auto mode is on; a negative angle means
	 * there is no link angle. For example, a link at 90 degrees rotates the map to -90.
	 */
	private static void rotateMap() {
		MapView mapView = NaviModuleIF.getMapView();
		if (!NaviModuleIF.isAutoCompassMapRotate()) {
			if (autoMovingMode) {
				float angle = WrtLib.getCurrentLinkAngle();
				if (angle >= 0) {
					mapView.animaRotaTo(-angle);
				}
			}
		}
	}

	/**
	 * ROLL uses WrtLib's current link, while the navi variant derives the link from currentLoc.
	 */
	public static void rollListView() {
		postUITask(TASK_CHANGE_SEEKBAR);
		postUITask(TASK_ROLL_LISTVIEW);
	}

	public static void naviRollListview() {
		postUITask(TASK_CHANGE_SEEKBAR);
		postUITask(TASK_NAVI_ROLL_LISTVIEW);
	}

	public static void updateNaviExSpeakTime() {
		exSpeakInterval = NaviModuleIF.getNaviExSpeakTime();
	}

	/**
	 * Forces calcCurrentLoc into the off-route pause phase; each new navi thread clears it.
	 */
	private static boolean testOutOfRouteFlag = false;
	public static void testOutOfRoute() {
		testOutOfRouteFlag = true;
	}

	/**
	 * Both flags are set before the thread starts, so a naviStop issued right away still waits for
	 * the thread.
	 */
	private static void startNaviThread() {
		stopFlag = false;
		isRunning = true;
		new Thread(new Runnable() {
			public void run() {
				LatLon gpsLatLon = GPSLib.getLastLoc();
				LatLon wrtLatLon = WrtLib.getFromLatLng();

				testOutOfRouteFlag = false;
				prevLink = -1;
				autoMovingMode = true;
				// With real GPS, the start of the route is shown when the last fix is more than 30
				// m from it; the distance is truncated, so 30.9 m does not count.
				if (simPoints == null && (int)MapUtil.getDistance(gpsLatLon, wrtLatLon) > 30) {
					postUITask(TASK_SHOW_START_OF_ROUTE);
				}

				CurStatus status = new CurStatus();
				// Clears the current position so that no stale node is shown before the first fix.
				WrtLib.setCurrentInfo(null, -1);

				List<WrtNodeInfo> nodeList = WrtLib.getNodeList();
				// The destination is the last node, so the node list must not be empty.
				WrtNodeInfo destNode = WrtLib.getNodeInfo(nodeList.size()-1);
				sleep(1000);
				while (!stopFlag) {
					if (simPoints != null) {
						// In simulation, manual browsing pauses playback without advancing a
						// point.
						if (autoMovingMode) {
							setNextSimPoint();
						} else {
							sleep( NaviModuleIF.getNaviTimer() );
							continue;
						}
					} else {
						// With real GPS, fixes are skipped while the speed over the last two fixes
						// exceeds 20.
						if (GPSLib.getSpeedLastTwo() > 20) {
							sleep( NaviModuleIF.getNaviTimer() );
							continue;
						}
					}
					LocationInfo loc = GPSLib.getLastLocationInfo();
					LatLon latlon = loc.getLatLng();
					if (latlon != null) {
						updateMapView(latlon, false);
						// A negative result means no nearest node was found, so nothing is
						// recorded for this fix.
						if (calcCurrentLoc(latlon, nodeList, status) < 0) {
							LogEx.putLogF(logId, "navi: not started.");
						} else {
							WrtLib.setCurrentNode(status.currentNode);
							WrtLib.addUserLocInfo(latlon, loc.getInfo());
							doNaviAction(latlon, status, destNode);
						}
					}
					sleep( NaviModuleIF.getNaviTimer() );
				}
				LogEx.putLogF(logId, "navi ends.");
				// Clearing isRunning here releases a naviStop that is waiting.
				isRunning = false;
				// After a simulated run, the fake location is cleared and navigation restarts
				// after 10 s if simulation mode is still on and no run is active.
				if (simPoints != null) {
					simPoints = null;
					GPSLib.setFakeLoc(null);
					AppCmm.postDelayedTaskAction(new Runnable() {
						public void run() {
							if (NaviModuleIF.isNaviSimMode() && !isRunning) {
								naviStart();
							}
						}
					}, 10000);
				}
			}
		}).start();
	}

	/**
	 * The checks run in order: arrival, then projection failure, then the test flag, then
	 * distance. For example, with 10 nodes (lastIdx 9) and nearest node 3, the fix is projected
	 * onto the node 3 to node 4 segment. If it is 60 m off, the timer grows and the phase is out
	 * of route. If it is 20 m off and 25 m from node 9, the phase is arrived.
	 */
	private static int calcCurrentLoc(LatLon latlon, List<WrtNodeInfo> nodeList, CurStatus status) {
		int lastIdx = nodeList.size() - 1;
		status.prevNode = status.currentNode;
		status.currentNode = WrtLib.findNearestNode(latlon);
		if (status.currentNode < 0) {
			return -1;
		}
		if (status.currentNode < lastIdx) {
			status.projLoc = MapUtil.getProjectionPoint(
					latlon,
					nodeList.get(status.currentNode).getLatLng(),
					nodeList.get(status.currentNode + 1).getLatLng()
			);
		} else {
			// The last node has no following segment, so the node itself is used as the
			// projection.
			status.projLoc = nodeList.get(lastIdx).getLatLng();
		}

		if (WrtLib.hasArrived()) {
			status.phase = PhaseArrived;
		} else if (status.projLoc == null) {
			status.phase = PhaseProjError;
		} else {
			double d = MapUtil.getDistance(status.projLoc, latlon);
			if (testOutOfRouteFlag) {
				status.phase = PhaseTimeoutPause;	// test
				if (status.flagOnRoute) {
					status.flagOnRoute = false;
					status.flagOnRouteChanged = true;
				}
			} else if (d > 50) {
				status.outOfRouteTimer += NaviModuleIF.getNaviTimer();
				status.phase = PhaseOutOfRoute;
			} else {	// 50m
				status.outOfRouteTimer = 0;
				if (!status.flagOnRoute) {
					status.flagOnRoute = true;
					status.flagOnRouteChanged = true;
				}
				// Being on the route and within 30 m of the destination counts as arrival.
				if (MapUtil.getDistance(nodeList.get(lastIdx).getLatLng(), latlon) <= 30) {
					status.phase = PhaseArrived;
				} else {
					status.phase = PhaseOnRoute;
				}
			}
		}
		return 0;
	}

	/**
	 * A change in on-route state is handled before the phase. Leaving the route shows and speaks
	 * the abort message, and returning hides it.
	 */
	private static void doNaviAction(LatLon latlon, CurStatus status, WrtNodeInfo destNode) {
		if (status.flagOnRouteChanged) {
			status.flagOnRouteChanged = false;
			if (!status.flagOnRoute) {
				String abortMessage = AppCmm.getString(R.string.navi_msg_navi_abort);
				CommModuleIF.showConfirmDialog(abortMessage);
				TextSpeech.ttsSpeak(abortMessage);
			} else {
				CommModuleIF.hideMessage(true);
			}
		}
		String s;
		switch (status.phase) {
		case PhaseTimeoutStop:
			LogEx.putLogF(logId, "navi_error: timeout:stop");
			// Setting stopFlag ends the thread loop after this iteration.
			stopFlag = true;
			postUITask(TASK_GUIDE_NOTIFY_DATA_SET_CHANGED);
			CommModuleIF.putMessage(R.string.navi_msg_navi_stop);
			break;
		case PhaseTimeoutPause:
			LogEx.putLogF(logId, "navi_error: timeout:abort");
			break;
		case PhaseOutOfRoute:
			LogEx.putLogF(logId, "navi_error: out of route");
			naviRollListview();
			break;
		case PhaseProjError:
			LogEx.putErrorLogF(logId, "navi_error: projectionError");
			break;
		case PhaseArrived:	// navi ends.
			// Snaps the position to the destination node, queues the final view updates and stops
			// the loop.
			WrtLib.setCurrentInfo(destNode.getLatLng(), destNode.getNo());
			s = WrtLib.getArrivalGuideText();
			TextSpeech.ttsSpeak(s);
			CommModuleIF.putMessage(s);
			postUITask(TASK_CHANGE_SEEKBAR_TOEND);
			postUITask(TASK_ROLL_LISTVIEW);
			postUITask(TASK_GUIDE_NOTIFY_DATA_SET_CHANGED);
			postUITask(TASK_UPDATE_DISTANCE);
			stopFlag = true;
			updateMapView(destNode.getLatLng(), true);
			break;
		case PhaseOnRoute:
			// On the route, the projected point becomes the current position; the route is redrawn
			// only when the nearest node changed.
			WrtLib.setCurrentInfo(status.projLoc, status.currentNode);
			if (status.prevNode != status.currentNode) {
				updateMapView(latlon, true);
			}
			postUITask(TASK_UPDATE_DISTANCE);
			if (autoMovingMode) {
				WrtLib.speakExtraGuide(latlon, exSpeakInterval);
			}
			naviRollListview();
			break;
		}
	}

	/**
	 * Points are skipped while their node index is behind the current node. For example, with the
	 * current node at 5, points indexed 3 and 4 are passed over. Once the array is used up, no new
	 * fake location is set.
	 */
	private static void setNextSimPoint() {
		if (simPoints == null) return;
		if (simPoiIdx >= simPoints.length) return;
		while (simPoints[simPoiIdx].getIndex() < WrtLib.getCurrentNode()) {
			simPoiIdx++;
			if (simPoiIdx >= simPoints.length) return;
		}
		LatLon latlon = simPoints[simPoiIdx];
		simPoiIdx++;
		GPSLib.setFakeLoc(latlon);

		if (NaviModuleIF.isWalkTrail()) {
			List<LatLon> histList = new ArrayList<>();
			for (int i = 0; i < simPoiIdx; i++) {
				// The trail keeps the first point and each point at least 10 m (truncated) from
				// the point just before it in the array.
				if (i == 0 || (int)MapUtil.getDistance(simPoints[i-1], simPoints[i]) >= 10) {
					histList.add(simPoints[i]);
				}
			}
			LatLon[] simHist = histList.toArray(new LatLon[histList.size()]);
			NaviModuleIF.getMapView().setLocationHistory(simHist);
		}
	}

	/**
	 * Switches off auto mode, highlights the link and moves the map to the link's first node; any
	 * exception is logged instead of thrown.
	 */
	protected static void showNaviPoint(int linkNo) {
		try {
			setAutoMovingMode(false);
			WrtNodeInfo nodeInfo = WrtLib.getNodeInfo(WrtLib.getFirstNodeOfLink(linkNo));
			MapView mapView = NaviModuleIF.getMapView();
			mapView.drawNaviRoute(WrtLib.getLinkAttrIntArray(linkNo), false);
			mapView.animateMoveTo(nodeInfo.getLatLng(), null);
			postUITask(TASK_CHANGE_SEEKBAR);
		} catch (Exception e) {
			LogEx.putErrorLogF(logId, "showNaviPoint: %s", e.toString());
		}
	}

	/**
	 * Runs the task through AppCmm's task posting; exceptions are caught and logged so that one
	 * failing task does not propagate.
	 */
	private static void postUITask(final int taskid) {
		AppCmm.postTaskAction(new Runnable() {
			public void run() {
				try {
					int indexLink;
					switch (taskid) {
					case TASK_ROLL_LISTVIEW:
					case TASK_NAVI_ROLL_LISTVIEW:
						if (taskid == TASK_ROLL_LISTVIEW) {
							indexLink = WrtLib.getCurrentLink();
						} else {
							indexLink = WrtLib.getNaviCurrentLink(currentLoc);
						}
						// A negative link means none. The image and distance refresh only when the
						// link changes, but the map is rotated on every roll.
						if (indexLink >= 0) {
							if (prevLink != indexLink) {
								int course = WrtLib.getCourseOfLink(indexLink);
								int lfdResId = WrtImage.getNaviCourseImage(course);
								String strLength = WrtLib.getRemainingDistanceText(
										WrtLib.getDistanceOfLink(indexLink),
										course
								);
								WrtNaviLayout.setNaviListSection(indexLink);
								WrtNaviLayout.setNaviDirImage(lfdResId);
								WrtNaviLayout.setNaviDistance(strLength);
								prevLink = indexLink;
							}
							rotateMap();
						}
						break;
					// In auto mode the progress is read for the current position; otherwise it is
					// read at the first node of the selected link.
					case TASK_CHANGE_SEEKBAR:
						if (autoMovingMode) {
							WrtLib.getProgress();
						} else {
							int index = WrtLib.getFirstNodeOfLink(WrtNaviLayout.getSelectedLinkNo());
							WrtLib.getProgressOfNode(index);
						}
						break;
					case TASK_GUIDE_NOTIFY_DATA_SET_CHANGED:
						WrtNaviLayout.adapterNaviGuideNotifyDataSetChanged();
						break;
					case TASK_UPDATE_DISTANCE:
						indexLink = WrtLib.getCurrentLink();
						// On arrival, the arrival image is shown with a remaining distance of 0.
						if (WrtLib.hasArrived()) {
							// course code for the arrival guide
							int course = 71;
							int lfdResId = WrtImage.getImageByCourse(course);
							String strLength = WrtLib.getRemainingDistanceText(0, course);
							WrtNaviLayout.setNaviListSection(indexLink);
							WrtNaviLayout.setNaviDirImage(lfdResId);
							WrtNaviLayout.setNaviDistance(strLength);
							WrtNaviLayout.setNaviInfo(WrtLib.getArrivalGuideText());
						} else {
							LatLon linkLatLon = WrtLib.getLatLonOfNode(WrtLib.getLastNodeOfLink(indexLink));
							if (currentLoc != null && linkLatLon != null) {
								int course = WrtLib.getCourseOfLink(indexLink);
								String strLength = WrtLib.getRemainingDistanceText(
									WrtLib.getRemainDistanceOfLink(indexLink),
									course
								);
								WrtNaviLayout.setNaviDistance(strLength);
								// Total minus passed distance, e.g. 1200 - 450 = 750.
								WrtNaviLayout.setNaviInfo(WrtLib.getTotalDistance() - WrtLib.getPassedDistance());
							}
						}
						break;
					case TASK_CLEAR_GUIDEBOX:
						// Course -1 and an empty distance clear the guide box.
						WrtNaviLayout.setNaviDirImage(WrtImage.getImageByCourse(-1));
						WrtNaviLayout.setNaviDistance("");
						break;
					case TASK_SHOW_START_OF_ROUTE:
						// Node 0 becomes current, and showNaviPoint also switches off auto mode
						// until the user re-enables it.
						WrtLib.setCurrentNode(0);
						showNaviPoint(0);
						break;
					}
				} catch (Exception e) {
					LogEx.putAppErrorLogF("err: %s", e.toString());
				}
			}
		});
	}

	/**
	 * An interrupt is logged and swallowed, so the sleep ends early and the caller's loop carries
	 * on.
	 */
	private static void sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			LogEx.putAppErrorLogF("err: %s", e.toString());
		}
	}
}
