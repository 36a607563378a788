package jp.co.draralor.walknavi.poi;

/**
 * A facility category entry; its fields are public and also set directly.
 */
public class SpotCategory 
{

	public int categoryCode = 0;
	public int categoryResId = 0;
	public int searchBtnResId = 0;
	public String categoryName = null;
	public int defaultIndex = 0;
	public boolean visible = true;	// ｶﾃｺﾞﾘｰﾘｽﾄの表示 

	/**
	 * 施設カテゴリーのｺｽﾄﾗｸﾀ
	 * @param spotCode カテゴリー番号
	 * @param resId 施設ｶﾃｺﾞﾘｺﾞｰﾄﾞｱｲｺﾝのﾘｿｰｽID
	 * @param searchBtnResId 検索ﾎﾞﾀﾝのﾘｿｰｽID
	 * @param name カテゴリー名
	 */
	public SpotCategory(int spotCode, int resId, int searchBtnResId, String name, int index, boolean visible)
	{
		categoryCode = spotCode;
		categoryResId = resId;
		this.searchBtnResId = searchBtnResId;
		categoryName = name;
		defaultIndex = index;
		this.visible = visible;
	}

	/**
	 * カテゴリー番号の取得
	 * @return :カテゴリー番号
	 */
	public int getCategoryCode()
	{
		return categoryCode;
	}

	/**
	 * カテゴリー名の取得
	 * @return :カテゴリー名称
	 */
	public String getCategoryName()
	{
		// A null name is returned as an empty string, so callers never receive null.
		return categoryName == null ? "" : categoryName;
	}

}
