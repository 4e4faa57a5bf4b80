/*
 * Keeps a card's rounded-rectangle background drawable in step with its corner radius and padding
 * flags, then sets the card's padding from that drawable. setRadius writes new values into the
 * drawable only when one of them differs from what it holds. It always ends by calling
 * updatePadding, so the padding follows the drawable's current radius and shadow size.
 */
package unnamed;

import android.annotation.TargetApi;
import android.support.v7.widget.CardView$a;

@TargetApi(21)
public class CardViewApi21Impl implements CardViewDelegate {

    public final RoundRectDrawable getCardBackground(CardViewWrapper cardView) {
        // The wrapper is cast to CardView$a and its field a to RoundRectDrawable, so any other
        // wrapper or background type throws ClassCastException.
        return (RoundRectDrawable) ((CardView$a) cardView).a;
    }

    public void setRadius(CardViewWrapper cardView, float radius) {
        RoundRectDrawable roundRectDrawable = getCardBackground(cardView);
        CardView$a cardViewImpl = (CardView$a) cardView;
        boolean useCompatPadding = cardViewImpl.this$0.getUseCompatPadding();
        boolean preventCornerOverlap = cardViewImpl.a();
        // When the radius and both flags already match, the bounds update and redraw are skipped.
        if (radius != roundRectDrawable.radius || roundRectDrawable.addPadding != useCompatPadding || roundRectDrawable.preventCornerOverlap != preventCornerOverlap) {
            roundRectDrawable.radius = radius;
            roundRectDrawable.addPadding = useCompatPadding;
            roundRectDrawable.preventCornerOverlap = preventCornerOverlap;
            roundRectDrawable.updateBounds(null);
            roundRectDrawable.invalidateSelf();
        }
        updatePadding(cardView);
    }

    public void updatePadding(CardViewWrapper cardView) {
        CardView$a cardViewImpl = (CardView$a) cardView;
        // Without compat padding all four values are zero and the drawable's shadow values are
        // never read.
        if (!cardViewImpl.this$0.getUseCompatPadding()) {
            cardViewImpl.b(0, 0, 0, 0);
            return;
        }
        float radius = getCardBackground(cardView).radius;
        float shadowSize = getCardBackground(cardView).shadowSize;
        // Math.ceil rounds up, so an offset of 2.1 becomes 3 rather than 2; the plain offset goes
        // in the first and third arguments and the scaled one in the second and fourth.
        int offset = (int) Math.ceil(ShadowHelper.computeShadowOffset(radius, shadowSize, cardViewImpl.a()));
        int scaledOffset = (int) Math.ceil(ShadowHelper.computeScaledShadowOffset(radius, shadowSize, cardViewImpl.a()));
        cardViewImpl.b(offset, scaledOffset, offset, scaledOffset);
    }
}
