// Stand-in for com.crashlytics.android.answers.AddToCartEvent (analytics; not served by a registry).
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
    public AddToCartEvent putItemName(String itemName) {
        return put("itemName", itemName);
    }
}
