/*
 * Holds one process-wide promotion definition, built by init from the configured promotion URL and
 * the app's promotion directory, and offers status checks plus the start and end cover dialogs.
 * init must run before disablePromotion and the two show methods, because they use prDef directly,
 * while the two has-checks tolerate it being unset.
 */
package jp.co.draralor.walknavi.promotion;

import androidx.fragment.app.FragmentManager;

import jp.co.draralor.walknavi.AppCmm;
import jp.co.draralor.walknavi.Cfg;
import jp.co.draralor.walknavi.DirEnv;
import jp.co.draralor.walknavi.account.AccountPreferences;

public class AppPr {
	private static int logId;
	private static PrDef prDef;

	/**
	 * Also passes the id to PrDef, so its download and parse logs use the same log id.
	 */
	public static void setLogId(int logId) {
		AppPr.logId = logId;
		PrDef.setLogId(logId);
	}

	public static void init(boolean debug) {
		prDef = new PrDef();
		prDef.init(Cfg.URL_APP_PR, DirEnv.getAppPrDir(AppCmm.getContext()), debug);
	}

	public static PrDef getPromotion() {
		return prDef;
	}

	public static boolean hasLoadedPromotion() {
		return (prDef != null && prDef.isLoaded());
	}

	public static boolean hasActivePromotion() {
		return (prDef != null && prDef.isActive());
	}

	public static void disablePromotion() {
		prDef.setActive(false);
	}

	public static void showPromotionCover(FragmentManager fragmentManager) {
		// The start cover is skipped when the stored activated-features value equals the
		// definition's maxPresent, for example 3 and 3.
		if (prDef.getMaxPresent() == AccountPreferences.getActivatedFeatures()) {
			return;
		}
		PromotionCoverDialog.show(prDef.getCoverFullFileName(), fragmentManager);
	}

	public static void showPromotionEnd(FragmentManager fragmentManager) {
		// The end cover is shown only when the stored activated-features value is not zero.
		if (AccountPreferences.getActivatedFeatures() == 0) {
			return;
		}

		// Built by hand rather than through PromotionCoverDialog.show, so setPromotionEnd can
		// switch the buttons to the details and close pair before it is shown.
		final PromotionCoverDialog promotionCoverDialog = new PromotionCoverDialog();
		promotionCoverDialog.setCoverFilename(prDef.getCoverEndFullFileName());
		promotionCoverDialog.setPromotionEnd();
		promotionCoverDialog.show(fragmentManager, "PromotionCoverDialog");
	}
}
