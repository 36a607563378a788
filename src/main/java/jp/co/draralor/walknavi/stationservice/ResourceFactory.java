/*
 * Maps a station-service type id to its drawable icon. The same mapping gives the list rows and
 * the detail title row the same icon for a given item.
 */
package jp.co.draralor.walknavi.stationservice;

import androidx.annotation.NonNull;

import jp.co.draralor.walknavi.vmap.R;

class ResourceFactory {

    static int getServiceIconFromName(@NonNull String name) {
        // Select icon according to the service type
        switch (name) {
            case "toilet":
                return R.drawable.service_toilet;
            case "locker":
                return R.drawable.service_coin_locker;
            case "bank":
                return R.drawable.service_atm_bank;
            case "photo":
                return R.drawable.service_photo_booth;
            case "taxi":
                return R.drawable.service_taxi;
            case "smoke":
                return R.drawable.service_smoking_area;
            case "commerce":
                return R.drawable.service_commerical_building;
            case "cafe":
                return R.drawable.service_cafe;
            case "conveni":
                return R.drawable.service_convenience_store;
            case "sweets":
                return R.drawable.service_sweets;
            case "restaurant":
                return R.drawable.service_restaurants;
            case "book":
                return R.drawable.service_book_store;
            case "beauty":
                return R.drawable.service_beauty;
            case "medical":
                return R.drawable.service_hospital_pharmacy;
            case "etc":
            default:
                return R.drawable.service_others;
        }
    }
}
