/*
 * Shows a privacy policy dialog with a message containing a tappable link to
 * PrivacyPolicyActivity, plus agree and disagree buttons. onCreate inflates the layout, binds the
 * views with ButterKnife, then builds the linked text and attaches the listeners, since the later
 * steps use the bound views. Either button reports its choice to the optional callback, then
 * unbinds and dismisses the dialog.
 */
package cn.zenmerel.wchuart.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.zenmerel.wchuart.R;

/**
 * 隐私政策soft小窗口dialog
 */

public class PrivacyPolicyDialog extends Dialog {
  private Unbinder unbinder;

  @BindView(R.id.privacyPolicyText)
  TextView privacyPolicyText;
  @BindView(R.id.notAgreeText)
  TextView notAgreeText;
  @BindView(R.id.agreeText)
  TextView agreeText;

  /**
   * Optional; if it is never set, pressing a button just closes the dialog.
   */
  private PrivacyPolicyDialog.PrivacyPolicyCallback privacyPolicyCallback;
  private Context context;

  /**
   * 创建隐私政策dialog实例
   * @param context 上下文
   */
  public static PrivacyPolicyDialog newInstance(Context context) {
    return new PrivacyPolicyDialog(context);
  }

  public PrivacyPolicyDialog(Context context) {
    super(context);
    // Kept for the string lookups and for starting PrivacyPolicyActivity from the link.
    this.context = context;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_policy_dialog);

    // Must follow setContentView, since binding looks the views up in the inflated layout.
    unbinder = ButterKnife.bind(this);

    showView();
    setClickListener();
  }

  /**
   * 显示界面
   */
  private void showView() {
    SpannableString spannableString = new SpannableString(context.getResources().getString(R.string.privacy_policy_center));
    ClickableSpan policyClick = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        // Only the color is set; because super is not called, the default link styling such as the
        // underline is not applied.
        ds.setColor(Color.parseColor("#FF00A9CE"));//上色
      }
    };

    // The span covers the whole middle string, so every character of it is tappable.
    spannableString.setSpan(policyClick, 0, spannableString.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置点击事件

    //设置TextView
    privacyPolicyText.append(context.getResources().getString(R.string.privacy_policy_left));
    privacyPolicyText.append(spannableString);
    privacyPolicyText.append(context.getResources().getString(R.string.privacy_policy_right));
    // Without LinkMovementMethod the TextView would not pass touches on to the ClickableSpan.
    privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
  }

  /**
   * 设置点击事件
   */
  private void setClickListener() {
    notAgreeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickResponse(false);
      }
    });

    agreeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickResponse(true);
      }
    });
  }

  /**
   * Reports true for agree and false for disagree, then unbinds and dismisses; the report is
   * skipped when no callback is set.
   */
  private void clickResponse(boolean enable) {
    if (privacyPolicyCallback != null) {
      privacyPolicyCallback.privacyPolicyEnable(enable);
    }
    closeDialog();
  }

  /**
   * 设置隐私政策选项回调
   */
  public void setPrivacyPolicyCallback(PrivacyPolicyDialog.PrivacyPolicyCallback privacyPolicyCallback) {
    this.privacyPolicyCallback = privacyPolicyCallback;
  }

  /**
   * 关闭当前dialog
   */
  private void closeDialog() {
    // Unbinding nulls the bound TextViews, and a second close would make unbind throw because the
    // bindings are already cleared.
    unbinder.unbind();
    dismiss();
  }


  /**
   * 隐私政策dialog的回调
   */
  public interface PrivacyPolicyCallback {
    void privacyPolicyEnable(boolean privacyPolicyEnable);
  }
}
