/*
 * Animates a toolbar, the status bar, the title, the navigation and menu icons, and a group of
 * floating action buttons from one color set to another over 300 ms. startColorTransition builds
 * an anonymous Animation whose fields split each from and to color into channels once. Each frame
 * blends those channels linearly and applies the results. The final frame applies the target
 * colors unblended and then calls the optional listener. FAB drawables are mutated before the
 * animation starts on the toolbar.
 */
package com.velnora.eric.calibrebox.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.Menu;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ToolbarColorAnimator {

  /**
   * Invoked once, on the final frame, after every target color has been applied; a null listener
   * is skipped.
   */
  public interface ColorTransitionListener {
    void onTransitionDone();
  }

  /**
   * The colors come in from/to pairs. The title pair also drives the navigation icon, the menu
   * icons and the primary FAB's drawable. The fabIcon pair tints only the access FAB drawables.
   * The two FAB background pairs are blended without alpha.
   */
  public static void startColorTransition(final int bgColorFrom,
                                          final int bgColorTo,
                                          final int statusColorFrom,
                                          final int statusColorTo,
                                          final int titleColorFrom,
                                          final int titleColorTo,
                                          final int primaryFabColorFrom,
                                          final int primaryFabColorTo,
                                          final int fabColorFrom,
                                          final int fabColorTo,
                                          final int fabIconColorFrom,
                                          final int fabIconColorTo,
                                          final Menu menu,
                                          final FloatingActionButton primaryFab,
                                          final FloatingActionButton[] accessFabs,
                                          final Toolbar toolbar,
                                          final Window window,
                                          final ColorTransitionListener colorTransitionListener) {

    // Each color channel is split up front and blended linearly per frame
    Animation colorAnimation = new Animation() {

      // The unsigned shift keeps alpha in 0..255. With a signed shift, an opaque color such as
      // 0xFF000000 would give -1.
      int fba = bgColorFrom >>> 24;
      int tba = bgColorTo >>> 24;
      // Example: 0xFF3366CC gives r 0x33, g 0x66 and b 0xCC, each in 0..255.
      int begr = (bgColorFrom & 0xff0000) >> 16;
      int endr = (bgColorTo & 0xff0000) >> 16;
      int begg = (bgColorFrom & 0x00ff00) >> 8;
      int endg = (bgColorTo & 0x00ff00) >> 8;
      int begb = bgColorFrom & 0x0000ff;
      int endb = bgColorTo & 0x0000ff;

      int fbastatus = statusColorFrom >>> 24;
      int tbastatus = statusColorTo >>> 24;
      int begrstatus = (statusColorFrom & 0xff0000) >> 16;
      int endrstatus = (statusColorTo & 0xff0000) >> 16;
      int begbstatus = statusColorFrom & 0x0000ff;
      int endbstatus = statusColorTo & 0x0000ff;
      int begstatusg = (statusColorFrom & 0x00ff00) >> 8;
      int endstatusg = (statusColorTo & 0x00ff00) >> 8;

      int fbatitle = titleColorFrom >>> 24;
      int tbatitle = titleColorTo >>> 24;
      int begrtitle = (titleColorFrom & 0xff0000) >> 16;
      int endrtitle = (titleColorTo & 0xff0000) >> 16;
      int begbtitle = titleColorFrom & 0x0000ff;
      int endbtitle = titleColorTo & 0x0000ff;
      int begtitleg = (titleColorFrom & 0x00ff00) >> 8;
      int endtitleg = (titleColorTo & 0x00ff00) >> 8;

      // No alpha fields exist for the primary FAB, because its blended color is always assembled
      // with alpha 255.
      int fabstartr = (primaryFabColorFrom & 0xff0000) >> 16;
      int fabendr = (primaryFabColorTo & 0xff0000) >> 16;
      int fabstartb = primaryFabColorFrom & 0x0000ff;
      int fabendb = primaryFabColorTo & 0x0000ff;
      int fabstartg = (primaryFabColorFrom & 0x00ff00) >> 8;
      int fabendg = (primaryFabColorTo & 0x00ff00) >> 8;

      // Same split for the access FAB background, which is also blended without alpha.
      int fabstartbr = (fabColorFrom & 0xff0000) >> 16;
      int fabendbr = (fabColorTo & 0xff0000) >> 16;
      int fabstartbg = (fabColorFrom & 0x00ff00) >> 8;
      int fabendbg = (fabColorTo & 0x00ff00) >> 8;
      int fabstartbb = fabColorFrom & 0x0000ff;
      int fabendbb = fabColorTo & 0x0000ff;

      int fabstarticonr = (fabIconColorFrom & 0xff0000) >> 16;
      int fabendiconr = (fabIconColorTo & 0xff0000) >> 16;
      int fabstarticong = (fabIconColorFrom & 0x00ff00) >> 8;
      int fabendiconb = fabIconColorTo & 0x0000ff;
      int fabstarticonb = fabIconColorFrom & 0x0000ff;
      int fabendicong = (fabIconColorTo & 0x00ff00) >> 8;

      // The access FAB icon color is the only FAB color whose alpha is blended.
      int fabstarticonA = fabIconColorFrom >>> 24;
      int fabendiconA = fabIconColorTo >>> 24;

      public final boolean willChangeBounds() {
        // Only colors change, so no layout bounds are affected.
        return false;
      }

      final protected void applyTransformation(final float interpolatedTime,
                                               final Transformation t) {
        // On the final frame each target color is written directly, so truncation in the blend
        // cannot leave any end color a step short.
        if (interpolatedTime == 1) {
          toolbar.setBackgroundColor(bgColorTo);
          toolbar.setTitleTextColor(titleColorTo);

          // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the title color.
          PorterDuffColorFilter filter = new PorterDuffColorFilter(titleColorTo, PorterDuff.Mode.SRC_IN);
          if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(filter);
          }
          // Each menu item's icon receives the same filter as the title text.
          for (int i = menu.size() - 1; i >= 0; i--) {
            menu.getItem(i).getIcon().setColorFilter(filter);
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop, so on older versions the status bar is
            // left unchanged.
            window.setStatusBarColor(statusColorTo);
          }

          // Matches the in-between frames: the primary FAB background follows primaryFabColorTo, and
          // its drawable takes the title filter.
          primaryFab.setBackgroundTintList(ColorStateList.valueOf(primaryFabColorTo));
          // Matches the in-between frames, where the primary FAB's drawable also follows the title
          // color.
          primaryFab.getDrawable().setColorFilter(filter);

          // One tint list and one filter are built once and shared by every access FAB.
          final ColorStateList accessFabTint = ColorStateList.valueOf(fabColorTo);
          PorterDuffColorFilter accessFabIconFilter = new PorterDuffColorFilter(fabIconColorTo, PorterDuff.Mode.SRC_IN);
          for (int i = accessFabs.length - 1; i >= 0; i--) {
            accessFabs[i].getDrawable().setColorFilter(accessFabIconFilter);
            accessFabs[i].setBackgroundTintList(accessFabTint);
          }

          if (colorTransitionListener != null)
            colorTransitionListener.onTransitionDone();
          return;
        }

        // Example: alpha 0 to 255 at time 0.5 gives (int) 127.5 = 127, because the cast truncates
        // rather than rounds.
        int a = (int) (fba * (1.0f - interpolatedTime) + tba * interpolatedTime);
        int r = (int) (begr * (1.0f - interpolatedTime) + endr * interpolatedTime);
        int g = (int) (begg * (1.0f - interpolatedTime) + endg * interpolatedTime);
        int b = (int) (begb * (1.0f - interpolatedTime) + endb * interpolatedTime);
        // Channels stay in 0..255, so the shifts do not overlap. An alpha of 128 or more makes the
        // int negative, which is the usual packed ARGB form.
        int bgColor = (a << 24) + (r << 16) + (g << 8) + b;
        toolbar.setBackgroundColor(bgColor);

        int titleColor;
        a = (int) (fbatitle * (1.0f - interpolatedTime) + tbatitle * interpolatedTime);
        r = (int) (begrtitle * (1.0f - interpolatedTime) + endrtitle * interpolatedTime);
        g = (int) (begtitleg * (1.0f - interpolatedTime) + endtitleg * interpolatedTime);
        b = (int) (begbtitle * (1.0f - interpolatedTime) + endbtitle * interpolatedTime);
        titleColor = (a << 24) + (r << 16) + (g << 8) + b;
        toolbar.setTitleTextColor(titleColor);

        // A fresh filter is built every frame from the blended title color and reused below for
        // the navigation, menu and primary FAB icons.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        if (toolbar.getNavigationIcon() != null) {
          toolbar.getNavigationIcon().setColorFilter(filter);
        }

        for (int i = menu.size() - 1; i >= 0; i--) {
          menu.getItem(i).getIcon().setColorFilter(filter);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          a = (int) (fbastatus * (1.0f - interpolatedTime) + tbastatus * interpolatedTime);
          r = (int) (begrstatus * (1.0f - interpolatedTime) + endrstatus * interpolatedTime);
          g = (int) (begstatusg * (1.0f - interpolatedTime) + endstatusg * interpolatedTime);
          b = (int) (begbstatus * (1.0f - interpolatedTime) + endbstatus * interpolatedTime);
          int statusColor = (a << 24) + (r << 16) + (g << 8) + b;
          window.setStatusBarColor(statusColor);
        }

        // FAB background colors are always fully opaque
        r = (int) (fabendr * interpolatedTime + fabstartr * (1.0f - interpolatedTime));
        g = (int) (fabendg * interpolatedTime + fabstartg * (1.0f - interpolatedTime));
        b = (int) (fabendb * interpolatedTime + fabstartb * (1.0f - interpolatedTime));
        // Packed the same way as the toolbar background, but with a fixed alpha of 255 instead of
        // a blended one.
        int primaryFabColor = (255 << 24) + (r << 16) + (g << 8) + b;

        // The primary FAB icon takes the same title filter as the toolbar icons.
        primaryFab.getDrawable().setColorFilter(filter);
        primaryFab.setBackgroundTintList(ColorStateList.valueOf(primaryFabColor));

        // The access FAB background blends RGB only and is assembled opaque below.
        r = (int) (fabendbr * interpolatedTime + fabstartbr * (1.0f - interpolatedTime));
        g = (int) (fabendbg * interpolatedTime + fabstartbg * (1.0f - interpolatedTime));
        b = (int) (fabendbb * interpolatedTime + fabstartbb * (1.0f - interpolatedTime));
        int accessFabColor = (255 << 24) + (r << 16) + (g << 8) + b;
        ColorStateList accessFabTint = ColorStateList.valueOf(accessFabColor);

        // Alpha is blended here, so the access FAB icons can fade in or out.
        a = (int) (fabendiconA * interpolatedTime + fabstarticonA * (1.0f - interpolatedTime));
        r = (int) (fabendiconr * interpolatedTime + fabstarticonr * (1.0f - interpolatedTime));
        b = (int) (fabendiconb * interpolatedTime + fabstarticonb * (1.0f - interpolatedTime));
        g = (int) (fabendicong * interpolatedTime + fabstarticong * (1.0f - interpolatedTime));

        int accessFabIconColor = (a << 24) + (r << 16) + (g << 8) + b;
        PorterDuffColorFilter accessFabIconFilter = new PorterDuffColorFilter(accessFabIconColor, PorterDuff.Mode.SRC_IN);

        // Each access FAB gets this frame's shared icon filter and background tint.
        for (int i = accessFabs.length - 1; i >= 0; i--) {
          accessFabs[i].getDrawable().setColorFilter(accessFabIconFilter);
          accessFabs[i].setBackgroundTintList(accessFabTint);
        }
      }
    };
    // The primary and access FAB drawables are mutated before the first frame. The color filters
    // set on every frame then apply to these FAB drawables, not to state shared with other users
    // of the same drawable.
    primaryFab.getDrawable().mutate();
    for (int i = accessFabs.length - 1; i >= 0; i--) {
      accessFabs[i].getDrawable().mutate();
    }
    // The animation runs for 300 ms on the toolbar, and applyTransformation is called once per
    // frame.
    colorAnimation.setDuration(300);
    toolbar.startAnimation(colorAnimation);
  }
}
