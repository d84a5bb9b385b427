/*
 * Connects the receive dialog's three radio buttons, two buttons, file name row, name field and
 * refresh text to their layout views through ButterKnife, and nulls all eight on unbind. The
 * one-argument constructor searches the dialog window's decor view, so binding must come after the
 * content view is set, as the dialog's onCreate does. unbind clears its own target reference
 * first, so a repeat call throws instead of touching the dialog again.
 */
package cn.zenmerel.wchuart.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.zenmerel.wchuart.R;

public class ReceiveConfigDialog_ViewBinding implements Unbinder {
  private ReceiveConfigDialog target;

  public ReceiveConfigDialog_ViewBinding(ReceiveConfigDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public ReceiveConfigDialog_ViewBinding(ReceiveConfigDialog target, View source) {
    this.target = target;

    // Each lookup fails, reporting the quoted field name, if its view is absent or not of the
    // given class, so the layout must contain all eight ids.
    target.showEndRadioBtn = Utils.findRequiredViewAsType(source, R.id.showEndRadioBtn, "field 'showEndRadioBtn'", RadioButton.class);
    target.showClearRadioBtn = Utils.findRequiredViewAsType(source, R.id.showClearRadioBtn, "field 'showClearRadioBtn'", RadioButton.class);
    target.saveFileRadioBtn = Utils.findRequiredViewAsType(source, R.id.saveFileRadioBtn, "field 'saveFileRadioBtn'", RadioButton.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancelBtn, "field 'cancelBtn'", Button.class);
    target.confirmBtn = Utils.findRequiredViewAsType(source, R.id.confirmBtn, "field 'confirmBtn'", Button.class);
    target.fileNameRelativeLayout = Utils.findRequiredViewAsType(source, R.id.fileNameRelativeLayout, "field 'fileNameRelativeLayout'", RelativeLayout.class);
    target.fileNameEdit = Utils.findRequiredViewAsType(source, R.id.fileNameEdit, "field 'fileNameEdit'", EditText.class);
    target.refreshText = Utils.findRequiredViewAsType(source, R.id.refreshText, "field 'refreshText'", TextView.class);
  }

  @Override
  public void unbind() {
    ReceiveConfigDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showEndRadioBtn = null;
    target.showClearRadioBtn = null;
    target.saveFileRadioBtn = null;
    target.cancelBtn = null;
    target.confirmBtn = null;
    target.fileNameRelativeLayout = null;
    target.fileNameEdit = null;
    target.refreshText = null;
  }
}
