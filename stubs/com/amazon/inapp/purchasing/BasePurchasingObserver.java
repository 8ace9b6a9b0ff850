// Stand-in for Amazon's in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}
}
