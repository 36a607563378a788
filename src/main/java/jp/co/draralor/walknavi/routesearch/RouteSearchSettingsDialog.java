/*
 * Shows transit search options, each row tied to one AppPrefFile value. Flipping a switch writes
 * its preference at once through the matching setter. Tapping a row toggles its switch, or opens
 * the spinner for the shinkansen row, so the row and its control go through the same listener.
 * Only OK calls AppPrefFile.saveSettings. Cancel just dismisses, and this dialog does not undo
 * values the setters have already written.
 */
package jp.co.draralor.walknavi.routesearch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.draralor.walknavi.settings.AppPrefFile;
import jp.co.draralor.walknavi.vmap.R;

public class RouteSearchSettingsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View rootView = LayoutInflater.from(requireActivity())
                .inflate(R.layout.route_search_settings_dialog, null, false);

        Switch showIcFareSwitch = rootView.findViewById(R.id.showIcFareSwitch);
        Switch showDoorDetailsSwitch = rootView.findViewById(R.id.showDoorDetailsSwitch);
        Switch useBusOnlyRouteSwitch = rootView.findViewById(R.id.useBusOnlyRouteSwitch);
        Switch useExtraChargeSwitch = rootView.findViewById(R.id.useExtraChargeSwitch);
        Switch usePlaneSwitch = rootView.findViewById(R.id.usePlaneSwitch);
        Spinner shinkansenPrioritySpinner = rootView.findViewById(R.id.shinkansenPrioritySpinner);
        Switch useCommuterPassSwitch = rootView.findViewById(R.id.useCommuterPassSwitch);

        LinearLayout showIcFareItem = rootView.findViewById(R.id.showIcFareItem);
        LinearLayout showDoorDetailsItem = rootView.findViewById(R.id.showDoorDetailsItem);
        LinearLayout useBusOnlyRouteItem = rootView.findViewById(R.id.useBusOnlyRouteItem);
        LinearLayout useExtraChargeItem = rootView.findViewById(R.id.useExtraChargeItem);
        LinearLayout usePlaneItem = rootView.findViewById(R.id.usePlaneItem);
        LinearLayout shinkansenPriorityItem = rootView.findViewById(R.id.shinkansenPriorityItem);
        LinearLayout useCommuterPassItem = rootView.findViewById(R.id.useCommuterPassItem);

        // The checked state is set before the listener is attached, so the initial state does not
        // write back to the preference.
        showIcFareSwitch.setChecked(AppPrefFile.isTransitShowIcFare());
        showIcFareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefFile.setTransitShowIcFare(b ? 1 : 0);
            }
        });
        // Toggling the switch fires its change listener, so a row tap updates the preference the
        // same way a direct switch flip does.
        showIcFareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIcFareSwitch.toggle();
            }
        });

        showDoorDetailsSwitch.setChecked(AppPrefFile.isTransitShowDoorDetails());
        showDoorDetailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefFile.setTransitShowDoorDetails(b ? 1 : 0);
            }
        });
        showDoorDetailsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDoorDetailsSwitch.toggle();
            }
        });

        useBusOnlyRouteSwitch.setChecked(AppPrefFile.isTransitUseBusOnlyRoute());
        useBusOnlyRouteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefFile.setTransitUseBusOnlyRoute(b ? 1 : 0);
            }
        });
        useBusOnlyRouteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useBusOnlyRouteSwitch.toggle();
            }
        });

        useExtraChargeSwitch.setChecked(AppPrefFile.isTransitUseExtraCharge());
        useExtraChargeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefFile.setTransitUseExtraCharge(b ? 1 : 0);
            }
        });
        useExtraChargeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useExtraChargeSwitch.toggle();
            }
        });

        usePlaneSwitch.setChecked(AppPrefFile.isTransitUsePlane());
        usePlaneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefFile.setTransitUsePlane(b ? 1 : 0);
            }
        });
        usePlaneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usePlaneSwitch.toggle();
            }
        });

        // The spinner position is stored directly as the preference value, so the order of entries
        // must match the stored numbers.
        shinkansenPrioritySpinner.setSelection(AppPrefFile.getTransitShinkansenPriority());
        shinkansenPrioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AppPrefFile.setTransitShinkansenPriority(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        shinkansenPriorityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick opens the spinner's dropdown as if the spinner itself were tapped.
                shinkansenPrioritySpinner.performClick();
            }
        });

        useCommuterPassSwitch.setChecked(AppPrefFile.isTransitUseCommuterPass());
        useCommuterPassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppPrefFile.setTransitUseCommuterPass(b ? 1 : 0);
            }
        });
        useCommuterPassItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useCommuterPassSwitch.toggle();
            }
        });

        // OK saves every value written so far in one saveSettings call; Cancel has a null listener
        // and only closes the dialog.
        return new AlertDialog.Builder(requireActivity(), jp.co.draralor.suggest.R.style.suggest_ThemeAppCompatAlertDialog)
                .setTitle(R.string.route_settings)
                .setView(rootView)
                .setPositiveButton(getString(jp.co.draralor.map.R.string.cmn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppPrefFile.saveSettings();
                    }
                })
                .setNegativeButton(getString(jp.co.draralor.map.R.string.cmn_cancel), null)
                .create();
    }
}
