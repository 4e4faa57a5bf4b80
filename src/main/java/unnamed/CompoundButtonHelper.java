/*
 * Reads compound-button style attributes and tints a CompoundButton's drawable. loadFromAttributes
 * prefers the buttonCompat drawable and falls back to android:button when that resource is absent
 * or cannot be found, then passes the tint list and mode to the view. applyButtonTint wraps and
 * mutates the current drawable using the stored tint fields and hands it back to the view.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class CompoundButtonHelper {

   public ColorStateList buttonTintList = null;
   public boolean compatFlag;
   public PorterDuff.Mode buttonTintMode = null;
   public boolean hasButtonTint = false;
   public boolean hasButtonTintMode = false;
   public final CompoundButton view;

   public void applyButtonTint() {
      Drawable cb = DocumentUtils.getButtonDrawable(this.view);
      // Nothing happens when there is no drawable or neither tint flag is set, so an untinted
      // drawable is left unwrapped.
      if (cb != null && (this.hasButtonTint || this.hasButtonTintMode)) {
         // mutate keeps the tint from reaching other users of the same drawable state.
         cb = DocumentUtils.wrapDrawable(cb).mutate();
         if (this.hasButtonTint) {
            cb.setTintList(this.buttonTintList);
         }

         if (this.hasButtonTintMode) {
            cb.setTintMode(this.buttonTintMode);
         }

         // The new drawable is given the view's current state so it draws correctly at once.
         if (cb.isStateful()) {
            cb.setState(this.view.getDrawableState());
         }

         this.view.setButtonDrawable(cb);
      }

   }

   public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
      int[] id = StyleIds.CompoundButton;

      TypedArrayCompat attributes = TypedArrayCompat.obtain(
              this.view.getContext(), attrs, id, defStyleAttr, 0);
      CompoundButton view = this.view;
      ViewHelper.saveAttributes(view, view.getContext(), id, attrs, attributes.typedArray, defStyleAttr, 0);

      try {
         boolean skip = false;

         int resId;
         if (attributes.hasValue(StyleIds.CompoundButton_buttonCompat)) {
            resId = attributes.getResourceId(StyleIds.CompoundButton_buttonCompat, 0);
            if (resId != 0) {
               try {
                  this.view.setButtonDrawable(this.view.getContext().getDrawable(resId));
                  // Marks success so android:button is not consulted.
                  skip = true;
               } catch (Resources.NotFoundException e) {
                  // fall back to android:button
               }
            }
         }

         if (!skip && attributes.hasValue(StyleIds.CompoundButton_android_button)) {
            resId = attributes.getResourceId(StyleIds.CompoundButton_android_button, 0);
            if  (resId != 0) {
               this.view.setButtonDrawable(this.view.getContext().getDrawable(resId));
            }
         }

         resId = StyleIds.CompoundButton_buttonTint;
         if (attributes.hasValue(resId)) {
            this.view.setButtonTintList(attributes.getColorStateList(resId));
         }

         resId = StyleIds.CompoundButton_buttonTintMode;
         if (attributes.hasValue(resId)) {
            this.view.setButtonTintMode(TintModeUtils.parseTintMode(attributes.getInt(resId, -1), null));
         }
      } finally {
         // Recycling in finally releases the array even when a drawable lookup throws.
         attributes.typedArray.recycle();
      }

   }

   public CompoundButtonHelper(CompoundButton view) {
      this.view = view;
   }
}
