/*
 * Builds one full-screen settings dialog, binds each row to a preference held in AppPrefFile, and
 * reports changes to the owner through Callback. showSetting creates or replaces the shared
 * instance. show() then runs init() once to wire every view, guarded by the static initDone flag,
 * which reinit() clears so the next show rewires and re-reads everything. The static methods
 * updateAccountDetails, updatePromotionDetails, applyTheme and dismissSetting forward to the
 * current instance and do nothing when none exists. Most preference changes are written at once
 * and persisted in one save when the dialog is dismissed; the support mail helpers build a body
 * with device details and hand it to a mail app chooser.
 */
package jp.co.draralor.walknavi.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import jp.co.draralor.jid.Account;
import jp.co.draralor.jid.JIDManager;
import jp.co.draralor.jid.PaymentStatus;
import jp.co.draralor.jid.ui.AccountActivity;
import jp.co.draralor.jid.ui.CreateAccountActivity;
import jp.co.draralor.jid.ui.DebugActivity;
import jp.co.draralor.jid.ui.LoginActivity;
import jp.co.draralor.libs.comm.AppUtils;
import jp.co.draralor.libs.comm.ShareAppUtils;
import jp.co.draralor.libs.comm.TextSpeech;
import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.TutorialActivity;
import jp.co.draralor.walknavi.account.AccountPreferences;
import jp.co.draralor.walknavi.account.PlusModeActivity;
import jp.co.draralor.walknavi.favoriteHistoryMgr.PoiHistoryMgr;
import jp.co.draralor.walknavi.favoriteHistoryMgr.RouteDataMgr;
import jp.co.draralor.walknavi.promotion.AppPr;
import jp.co.draralor.walknavi.promotion.PromotionDialog;
import jp.co.draralor.walknavi.routesearch.CommuterPassDialog;
import jp.co.draralor.walknavi.theme.Theme;
import jp.co.draralor.walknavi.theme.ThemeManager;
import jp.co.draralor.walknavi.user.PrivacyDialog;
import jp.co.draralor.walknavi.vmap.R;

/**
 * Wraps one AppCompatDialog tied to the activity that was current when it was built. All view
 * lookups go through mDialog, so every instance method assumes the constructor has run.
 */
public class AppSetting {

    /**
     * Shared instance that the static entry points act on; it stays null until the first
     * showSetting call.
     */
    private static AppSetting appSetting = null;
    /**
     * Receives the notifications sent by the listeners set up in init(). It is the callback from
     * the showSetting call that created this instance.
     */
    private Callback mCallback = null;
    /**
     * Built from settings_dialog with a full-screen style; every findViewById in this class
     * searches inside it.
     */
    private AppCompatDialog mDialog = null;
    /**
     * Activity that was current at construction; showSetting compares it by reference with
     * AppCmm.getActivity() to decide whether to rebuild.
     */
    private Context mOwner = null;
    /**
     * Static, so it describes the views of the current instance only. showSetting clears it when
     * it builds a new instance, and reinit() clears it to force init() to run again.
     */
    private static boolean initDone = false;
    /**
     * Makes showPrivacyDialog use the privacy resource, the inquiry title and button, and
     * sendInquiryMail.
     */
    private static final int MAIL_TYPE_INQUIRY = 1;
    /**
     * Any value other than MAIL_TYPE_INQUIRY makes showPrivacyDialog use privacy_noreply, the
     * report title and button, and sendReportMail.
     */
    private static final int MAIL_TYPE_REPORT = 2;

    /**
     * The single instance is built on the first call and rebuilt only when AppCmm.getActivity()
     * changes; otherwise the callback given on later calls is ignored. The dialog is always built
     * on AppCmm.getActivity(), not on the
     * context passed in.
     */
    public static void showSetting(Context context, Callback callback) {
        // A reference mismatch means a different activity is now current, so the dialog is rebuilt
        // on it. Clearing initDone makes show() wire the new views instead of assuming the old
        // ones.
        if (appSetting == null || appSetting.mOwner != AppCmm.getActivity()) {
            appSetting = new AppSetting(context, callback);
            initDone = false;
        }
        // The dialog is shown only when it is not already visible, so a repeated call while it is
        // open does nothing.
        if (appSetting.isShowing() == false) {
            appSetting.show();
        }
    }

    /**
     * Does nothing before the first showSetting. Dismissal fires the dismiss listener, which saves
     * the settings.
     */
    public static void dismissSetting() {
        if (appSetting != null) {
            appSetting.dismiss();
        }
    }

    /**
     * Binds the dialog to AppCmm.getActivity() and records it as mOwner. The show and dismiss
     * listeners are set here rather than in init(), so they exist even when init() is rerun.
     */
    private AppSetting(Context context, Callback callback) {
        mCallback = callback;
        if (mDialog == null) {
            mOwner = AppCmm.getActivity();
            mDialog = new AppCompatDialog(AppCmm.getActivity(), R.style.ThemeAppCompatFullscreen);
            mDialog.setContentView(R.layout.settings_dialog);
            // Each time the dialog becomes visible, the account rows are refreshed from the
            // current login and payment state.
            mDialog.setOnShowListener(dialog -> updateAccountDetailsInternal());
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Most rows only change AppPrefFile in memory; this single save on close
                    // persists them. The theme and commuter pass rows also save immediately.
                    AppPrefFile.saveSettings();
                }
            });

        }
    }

    /**
     * Wires every row and copies the stored values into the controls. Each control's initial value
     * is set before its listener is attached, so that setup does not write back or call back. It
     * must run before the first mDialog.show(), which show() guarantees.
     */
    private void init() {
        ((ImageButton)mDialog.findViewById(R.id.settings_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ((LinearLayout)mDialog.findViewById(R.id.settings_promotion_frame)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the promotion picker with the currently loaded promotion, hosted on the
                // current activity's fragment manager.
                PromotionDialog promotionDialog = new PromotionDialog();
                promotionDialog.setPromotionData(AppPr.getPromotion());
                promotionDialog.setPickerDialog(true);
                promotionDialog.show(AppCmm.getActivity().getSupportFragmentManager(), "PromotionDialog");
            }
        });
        // Decides at init whether the promotion row is visible; updatePromotionDetails can change
        // this later.
        updatePromotionDetailsInternal();

        // The click listener below reads this manager's login state on each click, so the Account
        // or Login screen is chosen at click time rather than at init time.
        JIDManager jidManager = JIDManager.getInstance(AppCmm.getActivity().getApplication());

        ((LinearLayout)mDialog.findViewById(R.id.settings_account_frame)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jidManager.isLoggedIn()) {
                    AccountActivity.startActivity(AppCmm.getActivity());
                } else {
                    LoginActivity.startActivity(AppCmm.getActivity());
                }
            }
        });
        // Both the text row and its button send the registration mail (isRegister true). The same
        // local variable is reused for the second view.
        View registerAccount = mDialog.findViewById(R.id.settings_register_account);
        registerAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMail(true);
            }
        });
        registerAccount = mDialog.findViewById(R.id.settings_register_account_button);
        registerAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMail(true);
            }
        });

        // The create-account row and its divider are shown only when logged out.
        // updateAccountDetailsInternal applies the same rule again on every show.
        LinearLayout textLayout = (LinearLayout) mDialog.findViewById(R.id.settings_account_create);
        View textLayoutDivider = mDialog.findViewById(R.id.settings_account_create_line);
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateAccountActivity.startActivity(AppCmm.getActivity());
            }
        });
        if(jidManager.isLoggedIn())
        {
            textLayout.setVisibility(View.GONE);
            textLayoutDivider.setVisibility(View.GONE);
        }
        else
        {
            textLayout.setVisibility(View.VISIBLE);
            textLayoutDivider.setVisibility(View.VISIBLE);
        }

        ((LinearLayout)mDialog.findViewById(R.id.settings_plus_mode_frame)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlusModeActivity.startActivity(AppCmm.getActivity());
            }
        });

        // Debug row, hidden below. updateAccountDetailsInternal never touches it, so it stays
        // hidden unless its visibility is changed elsewhere.
        LinearLayout textLayout2 = (LinearLayout) mDialog.findViewById(R.id.settings_account_debug);
        View textLayout2Divider = mDialog.findViewById(R.id.settings_account_debug_line);
        textLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugActivity.startActivity(AppCmm.getActivity());
                // Runs right after the start request, before the launched activity has run, so it
                // reflects the state at click time.
                updateAccountDetailsInternal();
            }
        });
        textLayout2.setVisibility(View.GONE);
        textLayout2Divider.setVisibility(View.GONE);

        // First fill of the account rows; the show listener repeats this every time the dialog
        // appears.
        updateAccountDetailsInternal();

        final Spinner spnFontSize = ((Spinner) mDialog.findViewById(R.id.font_size_spinner));
        LinearLayout llFontSize = ((LinearLayout) mDialog.findViewById(R.id.font_size_item));
        // Tapping anywhere on the row opens the spinner's dropdown, so the whole row acts as the
        // control.
        llFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnFontSize.performClick();
            }
        });
        // The stored font size is used directly as the adapter position, so the order of the
        // spinner entries must match the stored values.
        spnFontSize.setSelection(AppPrefFile.getFontSize());
        spnFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The setter returns true only when the stored value differs. This keeps the owner
                // from being notified when the spinner reports its existing selection, for example
                // after its first layout.
                boolean changed = AppPrefFile.setFontSize(position);
                if (changed) {
                    mCallback.onFontSizeChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner spnCompassMode = ((Spinner) mDialog.findViewById(R.id.compass_spinner));
        LinearLayout llCompassMode = ((LinearLayout) mDialog.findViewById(R.id.compass_item));
        llCompassMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnCompassMode.performClick();
            }
        });
        // Same pattern as the font size row: the stored mode is the position, and the callback
        // fires only on a real change.
        spnCompassMode.setSelection(AppPrefFile.getAutoCompassMode());
        spnCompassMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean changed = AppPrefFile.setAutoCompassMode(position);
                if (changed) {
                    mCallback.onAutoCompassChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner spnWalkTrail = ((Spinner) mDialog.findViewById(R.id.walk_trail_spinner));
        LinearLayout llWalkTrail = ((LinearLayout) mDialog.findViewById(R.id.walk_trail_item));
        llWalkTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnWalkTrail.performClick();
            }
        });
        // Same pattern for the walk trail mode: the stored value is the spinner position, with
        // change-gated notification.
        spnWalkTrail.setSelection(AppPrefFile.getWalkTrailMode());
        spnWalkTrail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean changed = AppPrefFile.setWalkTrailMode(position);
                if (changed) {
                    mCallback.onWalkTrailChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Switch swtZoom = ((Switch) mDialog.findViewById(R.id.zoom_switch));
        LinearLayout llZoom = ((LinearLayout) mDialog.findViewById(R.id.zoom_item));
        llZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle() flips the switch, which fires onCheckedChanged below, so a tap on the
                // row and a tap on the switch take the same path.
                swtZoom.toggle();
            }
        });
        swtZoom.setChecked(AppPrefFile.isZoomDispOn());
        swtZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is stored as an int; checked gives 1 and unchecked gives 0.
                // The zoom callback fires only if that differs from the stored value.
                boolean changed = AppPrefFile.setZoomDisp(isChecked?1:0);
                if (changed) {
                    mCallback.onZoomButtonChanged();
                }
            }
        });

        final Switch swtCenterCross = ((Switch) mDialog.findViewById(R.id.center_cross_switch));
        LinearLayout llCenterCross = ((LinearLayout) mDialog.findViewById(R.id.center_cross_item));
        llCenterCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swtCenterCross.toggle();
            }
        });
        swtCenterCross.setChecked(AppPrefFile.isCenterCrossOn());
        swtCenterCross.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 or 0 like the zoom switch; onCenterCrossChanged fires only on a
                // change.
                boolean changed = AppPrefFile.setCenterCross(isChecked?1:0);
                if (changed) {
                    mCallback.onCenterCrossChanged();
                }
            }
        });

        final Spinner spnNaviDistance = ((Spinner) mDialog.findViewById(R.id.navi_distance_spinner));
        LinearLayout llNaviDistance = ((LinearLayout) mDialog.findViewById(R.id.navi_distance_item));
        llNaviDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnNaviDistance.performClick();
            }
        });
        spnNaviDistance.setSelection(AppPrefFile.getNaviDist());
        spnNaviDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Navigation distance is stored without a callback, so it only affects code that
                // reads it later.
                AppPrefFile.setNaviDist(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner spnNaviRoute = ((Spinner) mDialog.findViewById(R.id.navi_route_spinner));
        LinearLayout llNaviRoute = ((LinearLayout) mDialog.findViewById(R.id.navi_route_item));
        llNaviRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnNaviRoute.performClick();
            }
        });
        spnNaviRoute.setSelection(AppPrefFile.getNaviRoute());
        spnNaviRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored without notifying the owner, like the distance row.
                AppPrefFile.setNaviRoute(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner spnNaviExit = ((Spinner) mDialog.findViewById(R.id.navi_exit_spinner));
        LinearLayout llNaviExit = ((LinearLayout) mDialog.findViewById(R.id.navi_exit_item));
        llNaviExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnNaviExit.performClick();
            }
        });
        spnNaviExit.setSelection(AppPrefFile.getNaviExit());
        spnNaviExit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored without notifying the owner.
                AppPrefFile.setNaviExit(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner spnNaviGuide = ((Spinner) mDialog.findViewById(R.id.navi_guide_spinner));
        LinearLayout llNaviGuide = ((LinearLayout) mDialog.findViewById(R.id.navi_guide_item));
        llNaviGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnNaviGuide.performClick();
            }
        });
        spnNaviGuide.setSelection(AppPrefFile.getNaviExSpeak());
        spnNaviGuide.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only this navigation row notifies the owner, and only when the stored value
                // actually changed.
                boolean changed = AppPrefFile.setNaviExSpeak(position);
                if (changed) {
                    mCallback.onNaviGuideChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Switch swtVibration = ((Switch) mDialog.findViewById(R.id.vibration_switch));
        LinearLayout llVibration = ((LinearLayout) mDialog.findViewById(R.id.vibration_item));
        llVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When voice sound is off the switch is disabled, and this check stops a row tap
                // from toggling it anyway.
                if (swtVibration.isEnabled()) {
                    swtVibration.toggle();
                }
            }
        });
        // Vibration is shown as off and locked whenever voice sound is off, even if the stored
        // vibration flag is 1. Because this is set before the listener, the stored flag is not
        // changed.
        swtVibration.setEnabled(AppPrefFile.isVoiceSoundOn());
        swtVibration.setChecked(AppPrefFile.isVoiceSoundOn() && AppPrefFile.isVibrationOn() ? true : false);
        swtVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 or 0 with no callback; it is persisted by the save on dismiss.
                AppPrefFile.setVibration(isChecked?1:0);
            }
        });

        final SeekBar sbVolume = ((SeekBar) mDialog.findViewById(R.id.volume_seekbar));
        // The bar controls the media stream (STREAM_MUSIC) directly through the system volume, not
        // an app preference.
        final AudioManager audioManager = (AudioManager)AppCmm.getContext().getSystemService(Context.AUDIO_SERVICE);
        sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Flag 0 sets the volume without showing the system volume panel. Reading the
                // volume back and setting it as progress snaps the bar to the level the system
                // actually applied.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ImageView voiceSound = (ImageView) mDialog.findViewById(R.id.volume_on_off);
        setVoiceSoundImage();
        voiceSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored voice flag: on (1) becomes 0 and off becomes 1.
                // setVoiceSoundImage then brings the icon, volume bar, vibration switch and speech
                // mute into line with it.
                boolean isVoiceSoundOn = !AppPrefFile.isVoiceSoundOn();
                AppPrefFile.setVoiceSound(isVoiceSoundOn ? 1 : 0);
                setVoiceSoundImage();
            }
        });

        LinearLayout llTutorial = ((LinearLayout) mDialog.findViewById(R.id.tutorial_item));
        llTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the tutorial from the current activity, using an intent built on
                // AppCmm.getContext().
                Intent intent = new Intent(AppCmm.getContext(),
                        TutorialActivity.class);
                AppCmm.getActivity().startActivity(intent);
            }
        });

        LinearLayout llClearHistory = ((LinearLayout) mDialog.findViewById(R.id.clear_history_item));
        llClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first. Only the positive button clears anything, and the
                // negative button just closes the dialog.
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(AppCmm.getActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog);
                dialog.setTitle(R.string.set_personal_clear_history);
                dialog.setMessage(R.string.msg_clear_history);
                dialog.setPositiveButton(jp.co.draralor.map.R.string.cmn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears the place history and the route history together, so both lists
                        // are emptied by one confirmation.
                        PoiHistoryMgr.clearHistory();
                        RouteDataMgr.clearRouteHistory();
                    }
                });
                dialog.setNegativeButton(jp.co.draralor.map.R.string.cmn_no, null);
                dialog.show();
            }
        });

        LinearLayout llCommuterPass = (LinearLayout) mDialog.findViewById(R.id.commuter_pass_item);
        llCommuterPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the commuter pass dialog. Its result is stored and saved at once, without
                // waiting for dismiss, and the status label is updated.
                CommuterPassDialog.show(AppCmm.getActivity().getSupportFragmentManager(), new CommuterPassDialog.Listener() {
                    @Override
                    public void onUserCommuterPass(boolean registered) {
                        AppPrefFile.setRegisteredCommuterPass(registered ? 1 : 0);
                        AppPrefFile.saveSettings();
                        TextView commuterPassStatus = (TextView) mDialog.findViewById(R.id.commuter_pass_status);
                        // The label follows the dialog's result directly, without the paid-user
                        // check used at init.
                        int stringId = registered ? jp.co.draralor.map.R.string.cmn_registered : jp.co.draralor.map.R.string.cmn_not_registered;
                        commuterPassStatus.setText(stringId);
                    }
                });
            }
        });

        TextView commuterPassStatus = (TextView) mDialog.findViewById(R.id.commuter_pass_status);
        // The label shows registered only when the user is a valid paid user and the stored flag
        // is set. A stored flag of 1 for a user who is not paid shows not registered.
        if (AccountPreferences.isValidPaidUser() && AppPrefFile.hasRegisteredCommuterPass()) {
            commuterPassStatus.setText(jp.co.draralor.map.R.string.cmn_registered);
        } else {
            commuterPassStatus.setText(jp.co.draralor.map.R.string.cmn_not_registered);
        }

        final Spinner spnTheme = ((Spinner) mDialog.findViewById(R.id.theme_spinner));
        LinearLayout llTheme = ((LinearLayout) mDialog.findViewById(R.id.theme_item));
        // Both views are null-checked; if either is absent, the theme row is left unwired.
        if (llTheme != null && spnTheme != null) {
            llTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spnTheme.performClick();
                }
            });
            spnTheme.setSelection(AppPrefFile. getAppTheme());
            spnTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position is mapped to a theme id before it is stored. The owner
                    // receives that id, not the position.
                    int themeId = ThemeManager.getThemeId(position);
                    AppPrefFile.setAppTheme(themeId);
                    // Unlike the other spinners, this row saves and notifies the owner on every
                    // selection, with no check for a change.
                    AppPrefFile.saveSettings();
                    mCallback.onAppThemeChanged(themeId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        LinearLayout llFaq = (LinearLayout) mDialog.findViewById(R.id.faq_item);
        llFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets startActivity work from a non-activity context, which
                // AppCmm.getContext() may return.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(Cfg.URL_FAQ));
                AppCmm.getContext().startActivity(intent);
            }
        });

        LinearLayout llInquiry = (LinearLayout) mDialog.findViewById(R.id.inquiry_item);
        llInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the privacy text from the privacy raw resource in a fragment dialog on the
                // current activity.
                PrivacyDialog.show(AppCmm.getActivity().getSupportFragmentManager(), R.raw.privacy);
            }
        });

        LinearLayout llAbout = (LinearLayout) mDialog.findViewById(R.id.about_item);
        llAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String szVersionName = AppUtils.getAppVersionName(AppCmm.getActivity());
                // Joins the app version and the Android release into the first HTML line, followed
                // by two breaks.
                String szVer = "ver " +	szVersionName + " on Android OS " + android.os.Build.VERSION.RELEASE + "<br><br>";
                String szBody = AppCmm.getString(R.string.app_copyright_lf).replace("\n", "<br>") + "<br><br>" + AppCmm.getString(jp.co.draralor.map.R.string.cmn_mark_rect) + "<a href=\"" + Cfg.URL_ABOUT + "\">" + AppCmm.getString(R.string.app_about_linkto) + "</a>";
                Spanned spanned = Html.fromHtml(szVer + szBody);
                AlertDialog aboutDialog = new AlertDialog.Builder(AppCmm.getActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                        .setIcon(R.mipmap.walknavi_icon)
                        .setTitle(R.string.app_about_title)
                        .setMessage(spanned)
                        .setPositiveButton(jp.co.draralor.map.R.string.cmn_ok, null)
                        .create();
                // The message view exists only once the dialog has been shown, so setting
                // LinkMovementMethod has to come after show(). Without it the link would display
                // but not respond to taps.
                aboutDialog.show();
                ((TextView)aboutDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });


        LinearLayout llTerms = (LinearLayout) mDialog.findViewById(R.id.terms_item);
        llTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(Cfg.URL_TERMS));
                AppCmm.getContext().startActivity(intent);
            }
        });

        // Colors the header from the stored theme, so a fresh init matches the current theme
        // without waiting for applyTheme.
        applyThemeInternal(ThemeManager.getTheme(AppPrefFile.getAppTheme()));
    }

    /**
     * Syncs four things to the voice sound flag: the icon, whether the volume bar is enabled,
     * whether the vibration switch is enabled, and the speech mute. Muting is the inverse of the
     * flag, so voice on means unmuted.
     */
    private void setVoiceSoundImage() {
        int image = AppPrefFile.isVoiceSoundOn() ? R.drawable.navi_btn_voice_on : R.drawable.navi_btn_voice_off;
        ImageView voiceSound = (ImageView) mDialog.findViewById(R.id.volume_on_off);
        voiceSound.setImageResource(image);

        SeekBar sbVolume = ((SeekBar) mDialog.findViewById(R.id.volume_seekbar));
        sbVolume.setEnabled(AppPrefFile.isVoiceSoundOn());

        Switch swtVibration = (Switch) mDialog.findViewById(R.id.vibration_switch);
        swtVibration.setEnabled(AppPrefFile.isVoiceSoundOn());

        TextSpeech.setMute(!AppPrefFile.isVoiceSoundOn());
    }

    private boolean isShowing() {
        // Returns false when no dialog has been built, which lets showSetting go on and show it.
        return (mDialog != null && mDialog.isShowing());
    }

    private void dismiss() {
        mDialog.dismiss();
    }

    private void show()
    {
        // Views are wired only on the first show, or after a rebuild or reinit(). Later shows
        // reuse the listeners and values already set.
        if (initDone == false) {
            init();
            initDone = true;
        }
        // Showing fires the listener set in the constructor, which refreshes the account rows.
        mDialog.show();
    }

    /**
     * Marks the views as needing rewiring, so the next show() reruns init(), re-reads every
     * preference into its control and replaces the listeners. It has no effect on a dialog that is
     * already visible until it is shown again.
     */
    public static void reinit() {
        if (initDone){
            initDone =false;
        }
    }

    /**
     * Shows the privacy text for the given mail type, then sends the matching mail when the user
     * confirms. Cancel closes the dialog without sending.
     */
    private static void showPrivacyDialog(final int mailType) {
        int id = (mailType == MAIL_TYPE_INQUIRY) ? R.raw.privacy : R.raw.privacy_noreply;
        String privacy = null;
        String title = null;
        String buttonText = null;

        // The choice of raw resource was made above from mailType; `id` is reused for the title
        // string below.
        InputStream is = AppCmm.getContext().getResources().openRawResource(id);
        try {
            // Sizes the buffer from available() and reads it in one call. If the read fails, or
            // returns -1, privacy stays null and the dialog shows no message.
            byte[] buffer = new byte[is.available()];
            if (is.read(buffer) >= 0) {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                privacy = new String(buffer);
            }
        } catch (IOException err) {
            err.printStackTrace();
        }

        // The title and the positive button text follow the same mail type that chose the privacy
        // file.
        if (mailType == MAIL_TYPE_INQUIRY) {
            id = R.string.set_inquiry;
            buttonText = AppCmm.getString(R.string.set_btn_inquiry);
        }
        else {
            id = R.string.set_report;
            buttonText = AppCmm.getString(R.string.set_btn_report);
        }
        title = AppCmm.getString(id);

        AlertDialog privacyDialog = new AlertDialog.Builder(AppCmm.getActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                .setTitle(title)
                .setMessage(privacy)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mailType == MAIL_TYPE_INQUIRY) {
                            sendInquiryMail();
                        }
                        else {
                            sendReportMail();
                        }
                    }
                 })
                .setNegativeButton(AppCmm.getString(jp.co.draralor.map.R.string.cmn_cancel), null)
                .create();
        privacyDialog.show();
    }

    /**
     * Builds an inquiry mail body: the app version line, the storage id only for valid paid users,
     * the device model with its Android release, the masked device id, a separator, then a heading
     * and a placeholder for the user's text. It then offers a mail app chooser addressed to
     * Cfg.MAIL_SUPPORT.
     */
    public static void sendInquiryMail() {
        String body = "\u30d0\u30fc\u30b8\u30e7\u30f3\uff1a\u884c\u304d\u65b9\u6848\u5185 v"+AppUtils.getAppVersionName(AppCmm.getActivity()) + "\n";
        if (AccountPreferences.isValidPaidUser()) {
            body += "\u30e6\u30fc\u30b6\u30fcID\uff1a"+AccountPreferences.getStorageId()+"\n";
        }
        body +=	"\u30c7\u30d0\u30a4\u30b9\u3000\uff1a "+ Build.MODEL +" (Android OS "+ Build.VERSION.RELEASE +")\n";
        body +=	"\u30c7\u30d0\u30a4\u30b9ID\uff1a "+ AccountPreferences.getMaskedUUID() +"\n";
        body +=	"----------------------------------------------------------------\n";
        body += "\uff1c\u304a\u554f\u5408\u305b\u5185\u5bb9\uff1e\n";
        body += "\uff08\u3053\u3053\u306b\u304a\u554f\u5408\u305b\u5185\u5bb9\u3092\u3054\u8a18\u5165\u304f\u3060\u3055\u3044\uff09\n";
        int result = ShareAppUtils.showShareMailAppSelector(AppCmm.getContext(), "\u884c\u304d\u65b9\u6848\u5185\uff08Android\uff09\u304a\u554f\u5408\u305b", body, Cfg.MAIL_SUPPORT);
        // A return of -1 from the chooser helper is treated as no mail app found, and the user is
        // told so.
        if (result == -1) {
            AppCmm.showConfirmDialog(AppCmm.getString(R.string.msg_mail_client_not_found));
        }
    }

    /**
     * Same body layout and no-mail-app handling as sendInquiryMail; only the heading, the
     * placeholder and the subject differ.
     */
    private static void sendReportMail() {
        String body = "\u30d0\u30fc\u30b8\u30e7\u30f3\uff1a\u884c\u304d\u65b9\u6848\u5185 v"+AppUtils.getAppVersionName(AppCmm.getActivity()) + "\n";
        if (AccountPreferences.isValidPaidUser()) {
            body += "\u30e6\u30fc\u30b6\u30fcID\uff1a"+AccountPreferences.getStorageId()+"\n";
        }
        body += "\u30c7\u30d0\u30a4\u30b9\u3000\uff1a "+ Build.MODEL +" (Android OS "+ Build.VERSION.RELEASE +")\n";
        body += "\u30c7\u30d0\u30a4\u30b9ID\uff1a "+ AccountPreferences.getMaskedUUID() +"\n";
        body += "----------------------------------------------------------------\n";
        body += "\uff1c\u3054\u610f\u898b\u306a\u3069\uff1e\n";
        body += "\uff08\u3053\u3053\u306b\u3054\u610f\u898b\u306a\u3069\u3092\u3054\u8a18\u5165\u304f\u3060\u3055\u3044\uff09\n";
        int result = ShareAppUtils.showShareMailAppSelector(AppCmm.getContext(), "\u884c\u304d\u65b9\u6848\u5185\uff08Android\uff09\u3054\u610f\u898b\uff08\u8fd4\u4fe1\u4e0d\u8981\uff09", body, Cfg.MAIL_SUPPORT);
        if (result == -1) {
            AppCmm.showConfirmDialog(AppCmm.getString(R.string.msg_mail_client_not_found));
        }
    }

    /**
     * Lets other code refresh the promotion row while the dialog exists; it does nothing before
     * the first showSetting.
     */
    public static void updatePromotionDetails() {
        if (appSetting != null) {
            appSetting.updatePromotionDetailsInternal();
        }
    }

    /**
     * Paid users never see the row. Others see it only when a promotion is loaded and active and
     * presents remain. For example, a maximum of 3 with 1 activated gives 2 and the row shows; 3
     * with 3 gives 0 and it is hidden.
     */
    private void updatePromotionDetailsInternal() {
        LinearLayout promotionLayout = ((LinearLayout)mDialog.findViewById(R.id.settings_promotion_frame));
        if (promotionLayout == null) {
            return;
        }
        if (AccountPreferences.isValidPaidUser()) {
            promotionLayout.setVisibility(View.GONE);
        } else if (AppPr.hasLoadedPromotion() && AppPr.hasActivePromotion() && (AppPr.getPromotion().getMaxPresent() - AccountPreferences.getActivatedFeatures()) > 0) {
            promotionLayout.setVisibility(View.VISIBLE);
        } else {
            promotionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards to the instance; does nothing before the first showSetting.
     */
    public static void updateAccountDetails() {
        if (appSetting != null) {
            appSetting.updateAccountDetailsInternal();
        }
    }

    /**
     * Sets the account rows from JIDManager state and returns early if any of the five text and
     * image views is missing. Logged-in users get their id in bold and a status based on payment.
     * Logged-out users get the login prompt, the create-account row, a tinted login icon and the
     * plus-mode row.
     */
    private void updateAccountDetailsInternal() {
        TextView accountIdTV = (TextView)mDialog.findViewById(R.id.settings_account_id);
        TextView expiryDateTV = (TextView)mDialog.findViewById(R.id.settings_account_expiry_date);
        TextView statusTV = (TextView)mDialog.findViewById(R.id.settings_account_status);
        TextView loginTV = (TextView)mDialog.findViewById(R.id.login_label);
        ImageView loginIV = (ImageView)mDialog.findViewById(R.id.login_button);
        View textLayout = mDialog.findViewById(R.id.settings_account_create);
        View textLayoutDivider = mDialog.findViewById(R.id.settings_account_create_line);
        View linearLayout = mDialog.findViewById(R.id.settings_plus_mode_frame);
        View registerAccount = mDialog.findViewById(R.id.settings_register_account);

        if (accountIdTV == null || expiryDateTV == null || statusTV == null || loginTV == null || loginIV == null) {
            return;
        }

        JIDManager jidManager = JIDManager.getInstance(AppCmm.getActivity().getApplication());
        if (jidManager.isLoggedIn()) {
            Account account = jidManager.getAccount();
            accountIdTV.setText(AppCmm.getString(R.string.account_id, account.getJid()));
            accountIdTV.setTypeface(null, Typeface.BOLD);

            loginTV.setVisibility(View.GONE);

            PaymentStatus paymentStatus = account.getPaymentStatus();
            // For paid-mode accounts, an expired plan and an active plan set the expiry label,
            // status and rows differently. Non-paid accounts fall through to the free status in
            // the else branch.
            if (paymentStatus.isPaidMode()) {
                if (paymentStatus.isExpired()) {
                    expiryDateTV.setVisibility(View.GONE);
                    statusTV.setText(R.string.account_expired);
                    // In both expired and free states, verified accounts see the plus-mode row and
                    // unverified accounts see the register row instead.
                    if(account.isVerified())
                    {
                        registerAccount.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        registerAccount.setVisibility(View.VISIBLE);
                        linearLayout.setVisibility(View.GONE);
                    }

                } else {
                    Calendar calendar = Calendar.getInstance();
                    // The expiry timestamp is in milliseconds. The Calendar is passed as a format
                    // argument, so the string resource's format spec decides how the date is
                    // printed.
                    calendar.setTimeInMillis(paymentStatus.getExpiryTimestamp());
                    // Subscriptions show a renewal date and other paid plans show an expiry date;
                    // both use the same timestamp.
                    if (paymentStatus.isSubscription()) {
                        expiryDateTV.setText(AppCmm.getString(R.string.account_renewal_date, calendar));
                    } else {
                        expiryDateTV.setText(AppCmm.getString(R.string.account_expiry_date, calendar));
                    }
                    expiryDateTV.setVisibility(View.VISIBLE);
                    statusTV.setText(R.string.account_status_valid_plan);
                    if(account.isVerified())
                        registerAccount.setVisibility(View.GONE);
                    else
                        registerAccount.setVisibility(View.VISIBLE);
                    // While a paid plan is active the plus-mode row is hidden whether or not the
                    // account is verified. Only the register row depends on verification.
                    linearLayout.setVisibility(View.GONE);
                }
                statusTV.setVisibility(View.VISIBLE);

            } else {
                expiryDateTV.setVisibility(View.GONE);
                statusTV.setText(R.string.account_status_free);
                statusTV.setVisibility(View.VISIBLE);
                if(account.isVerified())
                {
                    registerAccount.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    registerAccount.setVisibility(View.VISIBLE);
                    linearLayout.setVisibility(View.GONE);
                }
            }

            textLayout.setVisibility(View.GONE);
            textLayoutDivider.setVisibility(View.GONE);
            // Clearing the tint shows the login icon in its own colors; the logged-out branch
            // tints it cyan instead.
            loginIV.setImageTintList(null);
        } else {
            accountIdTV.setText(R.string.account_not_logged_in);
            accountIdTV.setTypeface(null, Typeface.NORMAL);

            loginTV.setVisibility(View.VISIBLE);

            expiryDateTV.setVisibility(View.GONE);
            // A logged-out user still gets a status line when an active loaded promotion has
            // activated at least one feature. Otherwise the status line is hidden.
            if (AppPr.hasLoadedPromotion() && AppPr.hasActivePromotion() && AccountPreferences.getActivatedFeatures() > 0) {
                statusTV.setText(AppCmm.getString(R.string.account_status_valid_present));
                statusTV.setVisibility(View.VISIBLE);
            } else {
                statusTV.setVisibility(View.GONE);
            }

            textLayout.setVisibility(View.VISIBLE);
            textLayoutDivider.setVisibility(View.VISIBLE);
            loginIV.setImageTintList(AppCmm.getActivity().getResources().getColorStateList(jp.co.draralor.suggest.R.color.cyan));
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets theme changes recolor the open settings header; does nothing before the first
     * showSetting.
     */
    public static void applyTheme(Theme theme) {
        if (appSetting != null) {
            appSetting.applyThemeInternal(theme);
        }
    }

    /**
     * Recolors the header from the theme's resource ids for COLOR_PRIMARY, COLOR_ACCENT and
     * ICON_BACK. It returns silently if any header view is missing. Colors are resolved against
     * the header view's own context.
     */
    private void applyThemeInternal(Theme theme) {
        View topHeader = mDialog.findViewById(R.id.settings_top_header);
        TextView topTitle = (TextView) mDialog.findViewById(R.id.settings_top_title);
        ImageButton topBack = (ImageButton) mDialog.findViewById(R.id.settings_back);
        if (topHeader == null || topTitle == null || topBack == null) {
            return;
        }

        Context context = topHeader.getContext();
        int colorPrimary = ContextCompat.getColor(context, theme.get("COLOR_PRIMARY"));
        int colorAccent = ContextCompat.getColor(context, theme.get("COLOR_ACCENT"));

        topHeader.setBackgroundColor(colorPrimary);
        topTitle.setTextColor(colorAccent);
        topBack.setImageResource(theme.get("ICON_BACK"));
    }

    private void launchMail(boolean isRegister) {
        final String storageId = AccountPreferences.getStorageId();
        final String scheme = isRegister ? "jupdate://strg=" : "mupdate://strg=";
        final String subject = isRegister ? AppCmm.getString(R.string.account_register_mail_subject) : AppCmm.getString(R.string.account_change_mail_subject);
        final String msg = isRegister ? AppCmm.getString(R.string.account_register_mail_body, scheme+storageId) : AppCmm.getString(R.string.account_change_mail_body, scheme+storageId);
        ShareAppUtils.showShareMailAppSelector(AppCmm.getActivity(), subject, msg, "account-signup@mail.example");
    }

    /**
     * Implemented by the owner. The listeners in init() call its methods after the matching
     * preference has been stored, most of them only when the value actually changed.
     */
    public interface Callback
    {
        void onFontSizeChanged();
        void onAutoCompassChanged();
        void onWalkTrailChanged();
        void onZoomButtonChanged();
        void onCenterCrossChanged();
        void onNaviGuideChanged();
        /**
         * Receives the theme id produced by ThemeManager.getThemeId, not the spinner position.
         */
        void onAppThemeChanged(int theme);
        void onMenuColorChanged();
        void onPointIconChanged();
    }
}
