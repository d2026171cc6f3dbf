/*
 * Binds the two views AllAppsList needs: inject looks each one up by id in source through the
 * finder and casts it into the target's field, and reset sets both fields back to null.
 */
package io.zeroindex.quant;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class AllAppsList$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AllAppsList target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.allAppsList, "field 'mAllAppsList'");
    target.mAllAppsList = (ListView) view;
    view = finder.findRequiredView(source, R.id.loadingIcon, "field 'mLoadingIcon'");
    target.mLoadingIcon = (RelativeLayout) view;
  }

  public static void reset(AllAppsList target) {
    target.mAllAppsList = null;
    target.mLoadingIcon = null;
  }
}
