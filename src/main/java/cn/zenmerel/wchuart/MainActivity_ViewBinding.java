/*
 * Connects a MainActivity to its layout by looking up each widget by resource id and storing it in
 * the activity's matching field. The constructor fills all 23 fields in one pass, and unbind nulls
 * the same set so the activity no longer holds views after it is torn down. The binding keeps a
 * reference to its activity until unbind, and unbind can run only once per binding.
 */
package cn.zenmerel.wchuart;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.suke.widget.SwitchButton;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which is also how a second unbind call is
   * detected.
   */
  private MainActivity target;

  /**
   * Searches from the window's decor view, so every id must already be in the activity's inflated
   * view tree when this runs.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each id is looked up under source. An id that is missing, or bound to a different widget
   * class, makes construction fail, and the quoted field text labels which field caused it.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.serialNameSpinner = Utils.findRequiredViewAsType(source, R.id.serialNameSpinner, "field 'serialNameSpinner'", Spinner.class);
    target.openSerialBtn = Utils.findRequiredViewAsType(source, R.id.openSerialBtn, "field 'openSerialBtn'", Button.class);
    target.serialConfigText = Utils.findRequiredViewAsType(source, R.id.serialConfigText, "field 'serialConfigText'", TextView.class);
    target.serialConfigBtn = Utils.findRequiredViewAsType(source, R.id.serialConfigBtn, "field 'serialConfigBtn'", Button.class);
    target.modemDCD = Utils.findRequiredViewAsType(source, R.id.modemDCD, "field 'modemDCD'", CheckBox.class);
    target.modemDSR = Utils.findRequiredViewAsType(source, R.id.modemDSR, "field 'modemDSR'", CheckBox.class);
    target.modemCTS = Utils.findRequiredViewAsType(source, R.id.modemCTS, "field 'modemCTS'", CheckBox.class);
    target.modemRING = Utils.findRequiredViewAsType(source, R.id.modemRING, "field 'modemRING'", CheckBox.class);
    target.receiveSizeText = Utils.findRequiredViewAsType(source, R.id.receiveSizeText, "field 'receiveSizeText'", TextView.class);
    target.receiveSpeedText = Utils.findRequiredViewAsType(source, R.id.receiveSpeedText, "field 'receiveSpeedText'", TextView.class);
    target.receiveConfigBtn = Utils.findRequiredViewAsType(source, R.id.receiveConfigBtn, "field 'receiveConfigBtn'", Button.class);
    target.receiveDataText = Utils.findRequiredViewAsType(source, R.id.receiveDataText, "field 'receiveDataText'", TextView.class);
    target.receiveClearBtn = Utils.findRequiredViewAsType(source, R.id.receiveClearBtn, "field 'receiveClearBtn'", Button.class);
    target.logShareBtn = Utils.findRequiredViewAsType(source, R.id.logShareBtn, "field 'logShareBtn'", Button.class);
    target.sendSizeText = Utils.findRequiredViewAsType(source, R.id.sendSizeText, "field 'sendSizeText'", TextView.class);
    target.sendSpeedText = Utils.findRequiredViewAsType(source, R.id.sendSpeedText, "field 'sendSpeedText'", TextView.class);
    target.sendConfigBtn = Utils.findRequiredViewAsType(source, R.id.sendConfigBtn, "field 'sendConfigBtn'", Button.class);
    target.sendDataEdit = Utils.findRequiredViewAsType(source, R.id.sendDataEdit, "field 'sendDataEdit'", EditText.class);
    target.sendClearBtn = Utils.findRequiredViewAsType(source, R.id.sendClearBtn, "field 'sendClearBtn'", Button.class);
    target.sendDataBtn = Utils.findRequiredViewAsType(source, R.id.sendDataBtn, "field 'sendDataBtn'", Button.class);
    target.showHexSwitchBtn = Utils.findRequiredViewAsType(source, R.id.showHexSwitchBtn, "field 'showHexSwitchBtn'", SwitchButton.class);
    target.sendHexSwitchBtn = Utils.findRequiredViewAsType(source, R.id.sendHexSwitchBtn, "field 'sendHexSwitchBtn'", SwitchButton.class);
    target.mainToolbar = Utils.findRequiredViewAsType(source, R.id.mainToolbar, "field 'mainToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind on the same binding throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its own reference first, so it holds nothing from the activity while the
    // fields below are cleared through the local copy.
    this.target = null;

    // Each field set in the constructor is nulled here. A newly bound view must be added to both
    // lists, or the activity keeps a stale view reference after unbind.
    target.serialNameSpinner = null;
    target.openSerialBtn = null;
    target.serialConfigText = null;
    target.serialConfigBtn = null;
    target.modemDCD = null;
    target.modemDSR = null;
    target.modemCTS = null;
    target.modemRING = null;
    target.receiveSizeText = null;
    target.receiveSpeedText = null;
    target.receiveConfigBtn = null;
    target.receiveDataText = null;
    target.receiveClearBtn = null;
    target.logShareBtn = null;
    target.sendSizeText = null;
    target.sendSpeedText = null;
    target.sendConfigBtn = null;
    target.sendDataEdit = null;
    target.sendClearBtn = null;
    target.sendDataBtn = null;
    target.showHexSwitchBtn = null;
    target.sendHexSwitchBtn = null;
    target.mainToolbar = null;
  }
}
