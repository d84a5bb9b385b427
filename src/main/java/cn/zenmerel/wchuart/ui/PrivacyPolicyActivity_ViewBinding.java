/*
 * Binds the privacy policy screen's toolbar and web view fields to views in its layout with
 * ButterKnife, and clears them again on unbind. The one-argument constructor starts its search at
 * the activity window's decor view. unbind may run only once, because a second call finds the
 * target already cleared and throws.
 */
package cn.zenmerel.wchuart.ui;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.zenmerel.wchuart.R;

public class PrivacyPolicyActivity_ViewBinding implements Unbinder {
  /**
   * Kept until unbind; null afterwards marks the bindings as cleared.
   */
  private PrivacyPolicyActivity target;

  public PrivacyPolicyActivity_ViewBinding(PrivacyPolicyActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PrivacyPolicyActivity_ViewBinding(PrivacyPolicyActivity target, View source) {
    this.target = target;

    target.privacyPolicyToolbar = Utils.findRequiredViewAsType(source, R.id.privacyPolicyToolbar, "field 'privacyPolicyToolbar'", Toolbar.class);
    target.privacyPolicyWebView = Utils.findRequiredViewAsType(source, R.id.privacyPolicyWebView, "field 'privacyPolicyWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    PrivacyPolicyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.privacyPolicyToolbar = null;
    target.privacyPolicyWebView = null;
  }
}
