/*
 * Stand-in for LG U+'s in-app purchase library, a billing service that is not here. Every
 * purchase answers unpaid through the setting's listener, unless a test's own call to setPaid
 * has made it paid.
 */
package com.feelingk.lguiab;

import android.app.Activity;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;

public class LguIAPLib extends Activity {
	public IAPLibSetting librarySetting;
	private boolean paid = false;

	public interface OnClientListener {
		boolean lguIABonItemQueryComplete();
		void lguIABonItemPurchaseComplete();
		void lguIABonError(int callBackFuncId, int onErrorCode);
		void lguIABonWholeQuery(List<ProductItemInfo> productList);
		void lguIABonItemUseQuery(UseItemInfo useItem);
		void lguIABonItemAuthInfo(ProductItemInfo productItem);
		void lguIABonDlgPurchaseCancel();
		void lguIABonDlgClick();
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void LguIAPLibInit(IAPLibSetting setting) {
		librarySetting = setting;
	}

	public void lguIABpopPurchaseDlg(Activity activity, String appId, String pid, String bpUri, String bpData, IAPLibSetting setting) {
		if(paid)
			setting.listener.lguIABonItemPurchaseComplete();
		else
			setting.listener.lguIABonError(1, 1);// purchase call, not paid
	}
}
