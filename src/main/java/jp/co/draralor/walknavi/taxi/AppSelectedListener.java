/*
 * Callback interface that receives the package name of a selected app.
 */
package jp.co.draralor.walknavi.taxi;

interface AppSelectedListener {
    /**
     * アプリ選択時のコールバック
     */
    void onAppSelected(String pkgName);
}
