/*
 * Binds MainActivity's tabs and pager fields to the views looked up by id through the given
 * finder; findRequiredView fails if either view is absent, and reset sets both fields back to
 * null.
 */
package io.zeroindex.quant;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

// Generated code from Butter Knife. Do not modify!
@SuppressWarnings("all")
public class MainActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final MainActivity target, Object source) {
    target.tabs = ((PagerSlidingTabStrip) finder.findRequiredView(source, R.id.tabs, "field 'tabs'"));
    target.pager = ((ViewPager) finder.findRequiredView(source, R.id.pager, "field 'pager'"));
  }

  public static void reset(MainActivity target) {
    target.tabs = null;
    target.pager = null;
  }
}
