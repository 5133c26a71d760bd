/* Stand-in for the billing library's item use answer (LG U+ in-app purchase, not here). */
package com.feelingk.lguiab.vo;

public class UseItemInfo {
	private final String pid;
	private final String productName;
	private final int cnt;

	public UseItemInfo(String pid, String productName, int cnt) {
		this.pid = pid;
		this.productName = productName;
		this.cnt = cnt;
	}

	public String getPid() {
		return pid;
	}

	public String getProductName() {
		return productName;
	}

	public int getCnt() {
		return cnt;
	}
}
