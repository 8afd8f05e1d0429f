package co.zalretra.hamloo.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;
import co.zalretra.hamloo.util.CustomTypefaceSpan;
import co.zalretra.hamloo.util.MaskedPasswordTransformation;

/**
 * HEditTextViewPassword class.
 * <p>
 * a view that contains text view and an edit text
 * </p>
 *
 */
public class HEditTextViewPassword extends RelativeLayout {
  private TextInputEditText editText;
  private ImageView iconView;
  private ImageView lineView;
  private TextInputLayout inputLayout;
  /**
   * Kept for inflating the child layout in onFinishInflate.
   */
  private Context context;

  /**
   * Constructor.
   * @param context Context.
   */
  public HEditTextViewPassword(Context context) {
    super(context);

    this.context = context;
  }

  /**
   * constructor.
   * @param context Context.
   * @param attrs Attributes.
   */
  public HEditTextViewPassword(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
  }

  /**
   * constructor.
   *
   * @param context Context.
   * @param attrs   Attributes.
   * @param defStyle Style.
   */
  public HEditTextViewPassword(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    this.context = context;

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The fields below are assigned only here, so every public method needs this view's XML
    // inflation to have finished.
    View view = LayoutInflater.from(context).inflate(R.layout.edittextpassword_view, this, true);
    inputLayout = (TextInputLayout) view.findViewById(R.id.text_input);
    editText = (TextInputEditText) view.findViewById(R.id.edittext);
    // In the layout editor preview the application typeface lookup is skipped and the default font
    // is shown.
    if (!isInEditMode()) {
      editText.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
      inputLayout.setTypeface(HamlooApplication.getInstance().getNormalTypeface());
    }
    iconView = (ImageView) view.findViewById(R.id.icon);
    lineView = (ImageView) view.findViewById(R.id.line);
    // Unfocused fields are drawn at half opacity. The initial value is set here because the
    // listener fires only on later focus changes.
    if (editText.hasFocus()) {
      this.setAlpha(1.0f);
    } else {
      this.setAlpha(0.5f);
    }
    // This replaces any focus listener on the edit text. Attaching another one through
    // getEditText() drops the dimming.
    editText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean isFocused) {
        if (isFocused) {
          HEditTextViewPassword.this.setAlpha(1.0f);
        } else {
          HEditTextViewPassword.this.setAlpha(0.5f);
        }
      }
    });
    // Tapping anywhere on the container moves focus to the field.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        focusAndShowKeyboard();
      }
    });
  }

  /**
   * Focus and show keyboard.
   */
  public void focusAndShowKeyboard() {
    editText.requestFocus();
    // toggleSoftInput flips the keyboard state, so calling this while the keyboard is already open
    // closes it.
    HamlooApplication.getInstance().getInputMethodManager()
        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * Set visibility.
   *
   * @param visible True if visible.
   */
  public void setIconVisible(boolean visible) {
    iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Set icon.
   *
   * @param resId Resource id.
   */
  public void setIcon(int resId) {
    iconView.setImageResource(resId);
  }

  /**
   * Set hint.
   *
   * @param hint Hint.
   */
  public void setHint(String hint) {
    inputLayout.setHint(hint);
  }

  /**
   * Set input type.
   *
   * @param type Input type.
   */
  public void setInputType(int type) {
    editText.setInputType(type);
  }

  /**
   * Set maximum characters.
   *
   * @param max Max.
   */
  public void setMax(int max) {
    // Replaces every existing filter with this single length limit.
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(max);
    editText.setFilters(filterArray);
  }

  /**
   * mask password.
   */
  public void maskPassword() {
    // Call after setInputType, which can install its own transformation method and replace this
    // one.
    editText.setTransformationMethod(MaskedPasswordTransformation.getInstance());
  }
  /**
   * Get string from edit text.
   *
   * @return String.
   */
  public String getText() {
    return editText.getText().toString();
  }

  /**
   * Set text to edittext.
   *
   * @param text Text.
   */
  public void setText(String text) {
    editText.setText(text);
  }

  /**
   * Set error to Edittext.
   *
   * @param error Error message.
   */
  public void setError(String error) {
    // The error text is parsed as HTML inside the font tag, so characters such as < and & in it
    // are read as markup.
    SpannableString spannableString = new SpannableString(Html.fromHtml("<font color='red'>"
        + error
        + "</font>"));
    // The span covers the whole message so the custom typeface applies throughout.
    spannableString.setSpan(new CustomTypefaceSpan(),
        0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    editText.setError(spannableString);
    // Focus moves to the field so its error popup is shown.
    editText.requestFocus();
  }

  /**
   * Clear default font.
   */
  public void clearTypeface() {
    if (!isInEditMode()) {
      // A null typeface falls back to the platform default.
      editText.setTypeface(null);
    }
  }

  /**
   * Set cursor position.
   */
  public void setSelection(int index) {
    editText.setSelection(index);
  }

  /**
   * Get edittext.
   *
   * @return Edit text.
   */
  public TextInputEditText getEditText() {
    return editText;
  }

}
