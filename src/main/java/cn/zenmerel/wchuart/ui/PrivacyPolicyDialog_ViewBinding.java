/*
 * Fills the dialog's three TextView fields from its layout through ButterKnife and nulls them on
 * unbind. The one-argument constructor searches from the dialog window's decor view, so the
 * content view must already be set. unbind works once and throws if the bindings were already
 * cleared.
 */
package cn.zenmerel.wchuart.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.zenmerel.wchuart.R;

public class PrivacyPolicyDialog_ViewBinding implements Unbinder {
  private PrivacyPolicyDialog target;

  public PrivacyPolicyDialog_ViewBinding(PrivacyPolicyDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public PrivacyPolicyDialog_ViewBinding(PrivacyPolicyDialog target, View source) {
    this.target = target;

    // The quoted field name is what the lookup reports if the view is missing or is of another
    // type.
    target.privacyPolicyText = Utils.findRequiredViewAsType(source, R.id.privacyPolicyText, "field 'privacyPolicyText'", TextView.class);
    target.notAgreeText = Utils.findRequiredViewAsType(source, R.id.notAgreeText, "field 'notAgreeText'", TextView.class);
    target.agreeText = Utils.findRequiredViewAsType(source, R.id.agreeText, "field 'agreeText'", TextView.class);
  }

  @Override
  public void unbind() {
    PrivacyPolicyDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.privacyPolicyText = null;
    target.notAgreeText = null;
    target.agreeText = null;
  }
}
