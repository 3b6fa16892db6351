// Stand-in for com.crashlytics.android.answers.Answers (analytics kit; not served by a registry).
// Plain: keeps the events it is given in memory.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private final List<AnswersEvent<?>> events = new ArrayList<>();

    /** The kit started through the kit entry point, or null before it was started. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logAddToCart(AddToCartEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    private synchronized void log(AnswersEvent<?> event) {
        events.add(event);
    }
}
