/*
 * Looks up the departure and arrival airport codes from two names off the main thread. It then
 * hands the codes to the listener along with type and params, which are carried through unchanged.
 */
package jp.co.draralor.walknavi.routesearch;

import android.os.AsyncTask;

import jp.co.draralor.libs.norikae.TabiCapital;

class GetAirportCodeTask extends AsyncTask<Void, Void, Integer> {

    interface Listener {
        void onReceivedAirportCode(String type, String params, String departCode, String arriveCode);
    }

    private String mType;
    private String mParams;
    private String mDepartName;
    private String mArriveName;
    private Listener mListener;

    GetAirportCodeTask(String type, String params, String departName, String arriveName, Listener listener) {
        mType = type;
        mParams = params;
        mDepartName = departName;
        mArriveName = arriveName;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return TabiCapital.getAirportCode(mDepartName, mArriveName);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // 通信完了イベントを呼び、成功・失敗問わず値を返す
        mListener.onReceivedAirportCode(mType, mParams, TabiCapital.departCode, TabiCapital.arriveCode);
    }
}
