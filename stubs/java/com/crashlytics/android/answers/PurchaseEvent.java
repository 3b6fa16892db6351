// Stand-in for com.crashlytics.android.answers.PurchaseEvent (analytics; not served by a registry).
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    public PurchaseEvent putItemName(String itemName) {
        return put("itemName", itemName);
    }
}
