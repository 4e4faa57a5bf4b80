/*
 * Drives a clear-text end icon for a TextInputLayout. initialize sets the icon, its click action
 * and two registrations, and builds two animations: a show set (scale 0.8 to 1 over 150 ms,
 * together with a fade-in over 100 ms) and a hide fade (1 to 0 over 100 ms). Once an EditText is
 * attached, its focus changes and text edits call animateSuffix, which picks the show or the hide
 * animation. When the layout reports that the previous end icon mode was 2, the watcher and focus
 * listener are detached again. initialize must run before any listener fires, because
 * animateSuffix uses both animators.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class ClearTextEndIconDelegate extends EndIconBehavior {

    /**
     * Acts only while the layout has no suffix text: non-empty text asks for the show animation
     * and empty text for the hide.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if (textInputLayout.getSuffixText() != null) {
                return;
            }
            animateSuffix(s.length() > 0);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // The view is cast to EditText; this listener is only set on the layout's edit text,
            // in onEditTextAttached.
            boolean hasText = !TextUtils.isEmpty(((EditText) v).getText());
            animateSuffix(hasText && hasFocus);
        }
    };
    public final TextInputLayout.OnEditTextAttachedListener onEditTextAttachedListener = new TextInputLayout.OnEditTextAttachedListener() {
        @Override
        public void onEditTextAttached(TextInputLayout textInputLayout) {
            EditText editText = textInputLayout.getEditText();
            // Sets the starting visibility without animation: the icon is visible only if the
            // field already has both focus and text.
            textInputLayout.setEndIconVisible(editText.hasFocus() && (editText.getText().length() > 0));
            textInputLayout.setEndIconCheckable(false);
            editText.setOnFocusChangeListener(focusListener);
            // Removing before adding keeps a single copy of the watcher when the same edit text is
            // attached again.
            editText.removeTextChangedListener(textWatcher);
            editText.addTextChangedListener(textWatcher);
        }
    };
    public final TextInputLayout.OnEndIconChangedListener onEndIconChangeListener = new TextInputLayout.OnEndIconChangedListener() {
        @Override
        public void onEndIconChanged(TextInputLayout layout, int previousIcon) {
            final EditText editText = layout.getEditText();
            boolean hasEditText = editText != null;
            // Cleanup happens only when an edit text exists and the previous end icon mode was 2.
            if (hasEditText && previousIcon == 2) {
                // Removing the watcher is posted to the edit text's message queue rather than done
                // at once.
                editText.post(new Runnable() {
                    public void run() {
                        editText.removeTextChangedListener(textWatcher);
                    }
                });
                // The focus listener is cleared only while it is still this delegate's own, so a
                // listener set by other code stays in place.
                if (editText.getOnFocusChangeListener() == focusListener) {
                    editText.setOnFocusChangeListener(null);
                }
            }
        }
    };
    public AnimatorSet showAnimator;
    public ValueAnimator hideAnimator;

    public ClearTextEndIconDelegate(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    @Override
    public void initialize() {
        textInputLayout.setEndIconDrawable(ColorStateListCompat.loadDrawable(context, DrawableIds.mtrl_ic_cancel));
        textInputLayout.setEndIconContentDescription(textInputLayout.getResources().getText(StringIds.clear_text_end_icon_content_description));
        textInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the editable fires afterTextChanged on the watcher, which runs the hide
                // animation when no suffix text is set.
                Editable text = textInputLayout.getEditText().getText();
                if (text != null) {
                    text.clear();
                }
                textInputLayout.o();
            }
        });
        textInputLayout.addOnEditTextAttachedListener(onEditTextAttachedListener);
        textInputLayout.k0.add(onEndIconChangeListener);
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.8f, 1.0f);
        scaleAnimator.setInterpolator(Interpolators.fastOutSlowIn);
        scaleAnimator.setDuration(150);
        scaleAnimator.addUpdateListener(new ScaleUpdateListener(this));
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimator.setInterpolator(Interpolators.linear);
        alphaAnimator.setDuration(100);
        alphaAnimator.addUpdateListener(new AlphaUpdateListener(this));
        showAnimator = new AnimatorSet();
        AnimatorSet animatorSet = showAnimator;
        animatorSet.playTogether(new Animator[]{scaleAnimator, alphaAnimator});
        animatorSet.addListener(new EndIconVisibilityListener(this));
        ValueAnimator scaleDownAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        scaleDownAnimator.setInterpolator(Interpolators.linear);
        scaleDownAnimator.setDuration(100);
        scaleDownAnimator.addUpdateListener(new AlphaUpdateListener(this));
        hideAnimator = scaleDownAnimator;
        scaleDownAnimator.addListener(new HideEndListener(this));
    }

    @Override
    public void onTextStateChanged(boolean isEndIconChecked) {
        if (textInputLayout.getSuffixText() == null) {
            return;
        }
        animateSuffix(isEndIconChecked);
    }

    public final void animateSuffix(boolean isEndIconChecked) {
        // When k() already equals the requested state, the animator that was just started is ended
        // at once, so it jumps to its final values instead of playing.
        boolean isEndIconChanged = textInputLayout.k() == isEndIconChecked;
        // A show request while the show set is still running does nothing, so the show set is not
        // restarted; a hide request always cancels the show set and calls start on the hide fade.
        if (isEndIconChecked && !showAnimator.isRunning()) {
            hideAnimator.cancel();
            showAnimator.start();
            if (isEndIconChanged) {
                showAnimator.end();
            }
        } else if (!isEndIconChecked) {
            showAnimator.cancel();
            hideAnimator.start();
            if (isEndIconChanged) {
                hideAnimator.end();
            }
        }
    }
}
