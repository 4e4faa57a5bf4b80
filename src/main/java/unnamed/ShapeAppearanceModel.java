/*
 * Describes a shape as four corner treatments, four corner sizes and four edge treatments. A model
 * comes from the no-argument constructor (rounded treatments, zero fixed sizes, plain edges), from
 * ShapeAppearanceModelBuilder.build, or from createFromAttributes, which reads a style resource
 * and resolves each corner's family and size through fallbacks. withCornerSize copies a model
 * through the builder. isRoundRect tells whether, for given bounds, the shape has plain edges,
 * rounded corners and one common corner size. Models and builders pass treatment and size objects
 * by reference.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Holds the corner treatments, corner sizes and edge treatments of a shape.
 */
public class ShapeAppearanceModel {

    /**
     * One shared RelativeCornerSize built with fraction 0.5.
     */
    public static final RectFractionMeasurer HALF_CORNER_SIZE =
        new RelativeCornerSize(0.5f);

    /**
     * Corners are named clockwise from top-left, and each treatment pairs with the size field of
     * the same corner.
     */
    public CornerTreatment topLeftCorner;

    public CornerTreatment topRightCorner;

    public CornerTreatment bottomRightCorner;

    public CornerTreatment bottomLeftCorner;

    public RectFractionMeasurer topLeftCornerSize;

    public RectFractionMeasurer topRightCornerSize;

    public RectFractionMeasurer bottomRightCornerSize;

    public RectFractionMeasurer bottomLeftCornerSize;
      /**
       * Edges are named after corners and hold plain EdgeTreatment instances unless replaced.
       */
      public EdgeTreatment topLeftEdge;

    public EdgeTreatment topRightEdge;

    public EdgeTreatment bottomRightEdge;

    public EdgeTreatment bottomLeftEdge;

    /**
     * Each corner and edge gets its own new object, matching the builder's no-argument
     * constructor.
     */
    public ShapeAppearanceModel() {
        
        topLeftCorner = new RoundedCornerTreatment();
        topRightCorner = new RoundedCornerTreatment();
        bottomRightCorner = new RoundedCornerTreatment();
        bottomLeftCorner = new RoundedCornerTreatment();
    
        topLeftCornerSize = new FixedCornerSize(0.0f);
        topRightCornerSize = new FixedCornerSize(0.0f);
        bottomRightCornerSize = new FixedCornerSize(0.0f);
        bottomLeftCornerSize = new FixedCornerSize(0.0f);
    
        topLeftEdge = new EdgeTreatment();
        topRightEdge = new EdgeTreatment();
        bottomRightEdge = new EdgeTreatment();
        bottomLeftEdge = new EdgeTreatment();
    }

    /**
     * Reads only the shapeAppearance and shapeAppearanceOverlay resource ids from the view
     * attributes, 0 when absent, and recycles the array before resolving them.
     */
    public static ShapeAppearanceModelBuilder createFromAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
    RectFractionMeasurer defaultCornerSize) {
TypedArray a =
context.obtainStyledAttributes(attrs, StyleableAttrs.MaterialShape, defStyleAttr, defStyleRes);
int shapeAppearanceResId = a.getResourceId(StyleableAttrs.MaterialShape_shapeAppearance, 0);
int shapeAppearanceOverlayResId = a.getResourceId(StyleableAttrs.MaterialShape_shapeAppearanceOverlay, 0);
a.recycle();
return createFromAttributes(context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
}

    /**
     * Resolves a style into a builder; defaultCornerSize is the last fallback for any corner size
     * the style leaves unset.
     */
    public static ShapeAppearanceModelBuilder createFromAttributes(Context context, int shapeAppearanceResId, int shapeAppearanceOverlayResId, RectFractionMeasurer defaultCornerSize) {
        // If not 0, always apply from shape appearance overlay.
        if (shapeAppearanceOverlayResId != 0) {
          // With an overlay, the base style becomes the theme of a wrapper context and attributes
          // are read from the overlay style against that theme, so the overlay's values take
          // precedence.
          context = new ContextThemeWrapper(context, shapeAppearanceResId);
          shapeAppearanceResId = shapeAppearanceOverlayResId;
        }
    
        // Corner sizes can also be overridden individually.
        TypedArray a =
            context.obtainStyledAttributes(shapeAppearanceResId, StyleableAttrs.ShapeAppearance);
        // Declared outside the try so it can be returned after finally has recycled the array.
        ShapeAppearanceModelBuilder builder;
        try {
          // A corner's family falls back from its own attribute to cornerFamily, then to 0: with
          // cornerFamily 1 and no cornerFamilyTopLeft, top-left uses 1.
          int cornerFamily = a.getInt(StyleableAttrs.ShapeAppearance_cornerFamily, 0);
          int cornerFamilyTopLeft =
              a.getInt(StyleableAttrs.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
          int cornerFamilyTopRight =
              a.getInt(StyleableAttrs.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
          int cornerFamilyBottomRight =
              a.getInt(StyleableAttrs.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
          int cornerFamilyBottomLeft =
              a.getInt(StyleableAttrs.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
          // Sizes follow the same chain: the corner's own size, else cornerSize, else
          // defaultCornerSize. With only cornerSizeTopRight set to 4dp, top-right gets 4dp and the
          // other corners get defaultCornerSize.
          RectFractionMeasurer cornerSize = getCornerSize(a, StyleableAttrs.ShapeAppearance_cornerSize, defaultCornerSize);
          RectFractionMeasurer cornerSizeTopLeft =
              getCornerSize(a, StyleableAttrs.ShapeAppearance_cornerSizeTopLeft, cornerSize);
          RectFractionMeasurer cornerSizeTopRight =
              getCornerSize(a, StyleableAttrs.ShapeAppearance_cornerSizeTopRight, cornerSize);
          RectFractionMeasurer cornerSizeBottomRight =
              getCornerSize(a, StyleableAttrs.ShapeAppearance_cornerSizeBottomRight, cornerSize);
          RectFractionMeasurer cornerSizeBottomLeft =
              getCornerSize(a, StyleableAttrs.ShapeAppearance_cornerSizeBottomLeft, cornerSize);
    
          builder = new ShapeAppearanceModelBuilder();
          // The assignment inside the argument stores this corner's treatment; the size is set
          // separately on the next line.
          ShapeAppearanceModelBuilder.cornerSizeOf(
              builder.topLeftCorner = ShapeUtils.createCornerTreatment(cornerFamilyTopLeft));
          builder.topLeftCornerSize = cornerSizeTopLeft;
          ShapeAppearanceModelBuilder.cornerSizeOf(
              builder.topRightCorner = ShapeUtils.createCornerTreatment(cornerFamilyTopRight));
          builder.topRightCornerSize = cornerSizeTopRight;
          ShapeAppearanceModelBuilder.cornerSizeOf(
              builder.bottomRightCorner = ShapeUtils.createCornerTreatment(cornerFamilyBottomRight));
          builder.bottomRightCornerSize = cornerSizeBottomRight;
          ShapeAppearanceModelBuilder.cornerSizeOf(
              builder.bottomLeftCorner = ShapeUtils.createCornerTreatment(cornerFamilyBottomLeft));
          builder.bottomLeftCornerSize = cornerSizeBottomLeft;
        } finally {
          // Recycled in finally, so the array is returned even when a read throws.
          a.recycle();
        }
        return builder;
      }

      /**
       * Takes the builder's objects by reference; later setter calls on the builder install new
       * size objects and leave this model unchanged.
       */
      public ShapeAppearanceModel(ShapeAppearanceModelBuilder builder, Object unused /* always null */) {
        this.topLeftCorner = builder.topLeftCorner;
        this.topRightCorner = builder.topRightCorner;
        this.bottomRightCorner = builder.bottomRightCorner;
        this.bottomLeftCorner = builder.bottomLeftCorner;
        this.topLeftCornerSize = builder.topLeftCornerSize;
        this.topRightCornerSize = builder.topRightCornerSize;
        this.bottomRightCornerSize = builder.bottomRightCornerSize;
        this.bottomLeftCornerSize = builder.bottomLeftCornerSize;
        this.topLeftEdge = builder.topLeftEdge;
        this.topRightEdge = builder.topRightEdge;
        this.bottomRightEdge = builder.bottomRightEdge;
        this.bottomLeftEdge = builder.bottomLeftEdge;
      }

      /**
   * Returns a copy of this model with all four corner sizes set to the given {@code cornerSize}.
   */
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // Example: withCornerSize(8f) returns a new model whose four sizes are new FixedCornerSize(8f)
    // objects and which shares every treatment and edge with this one; this model is left as it
    // was.
    return new ShapeAppearanceModelBuilder(this).setAllCornerSizes(cornerSize).build();
  }
   
      /**
       * Builder for creating {@link ShapeAppearanceModel} instances.
       */
      public static final class ShapeAppearanceModelBuilder {

        public CornerTreatment topLeftCorner;

        public CornerTreatment topRightCorner;

        public CornerTreatment bottomRightCorner;

        public CornerTreatment bottomLeftCorner;

        public RectFractionMeasurer topLeftCornerSize;

        public RectFractionMeasurer topRightCornerSize;

        public RectFractionMeasurer bottomRightCornerSize;

        public RectFractionMeasurer bottomLeftCornerSize;

        public EdgeTreatment topLeftEdge;

        public EdgeTreatment topRightEdge;

        public EdgeTreatment bottomRightEdge;

        public EdgeTreatment bottomLeftEdge;

        /**
         * Same defaults as the model's no-argument constructor.
         */
        public ShapeAppearanceModelBuilder() {
            topLeftCorner = new RoundedCornerTreatment();
            topRightCorner = new RoundedCornerTreatment();
            bottomRightCorner = new RoundedCornerTreatment();
            bottomLeftCorner = new RoundedCornerTreatment();
        
            topLeftCornerSize = new FixedCornerSize(0.0f);
            topRightCornerSize = new FixedCornerSize(0.0f);
            bottomRightCornerSize = new FixedCornerSize(0.0f);
            bottomLeftCornerSize = new FixedCornerSize(0.0f);
        
            topLeftEdge = new EdgeTreatment();
            topRightEdge = new EdgeTreatment();
            bottomRightEdge = new EdgeTreatment();
            bottomLeftEdge = new EdgeTreatment();
        }

        /**
         * Starts from the model's objects, so editing the builder and then building yields a
         * changed copy without touching the source model.
         */
        public ShapeAppearanceModelBuilder(ShapeAppearanceModel shapeAppearanceModel) {
            this.topLeftCorner = shapeAppearanceModel.topLeftCorner;
            this.topRightCorner = shapeAppearanceModel.topRightCorner;
            this.bottomRightCorner = shapeAppearanceModel.bottomRightCorner;
            this.bottomLeftCorner = shapeAppearanceModel.bottomLeftCorner;
            this.topLeftCornerSize = shapeAppearanceModel.topLeftCornerSize;
            this.topRightCornerSize = shapeAppearanceModel.topRightCornerSize;
            this.bottomRightCornerSize = shapeAppearanceModel.bottomRightCornerSize;
            this.bottomLeftCornerSize = shapeAppearanceModel.bottomLeftCornerSize;
            this.topLeftEdge = shapeAppearanceModel.topLeftEdge;
            this.topRightEdge = shapeAppearanceModel.topRightEdge;
            this.bottomRightEdge = shapeAppearanceModel.bottomRightEdge;
            this.bottomLeftEdge = shapeAppearanceModel.bottomLeftEdge;
          }

          /**
           * Each corner gets its own new FixedCornerSize, replacing any relative size it had.
           */
          public ShapeAppearanceModelBuilder setAllCornerSizes(float cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                .setTopRightCornerSize(cornerSize)
                .setBottomLeftCornerSize(cornerSize)
                .setBottomRightCornerSize(cornerSize);
          }

        public ShapeAppearanceModelBuilder setBottomLeftCornerSize(float cornerSize) {
            this.bottomLeftCornerSize = new FixedCornerSize(cornerSize);
            return this;
          }

        public ShapeAppearanceModelBuilder setBottomRightCornerSize(float cornerSize) {
            this.bottomRightCornerSize = new FixedCornerSize(cornerSize);
            return this;
          }

        public ShapeAppearanceModelBuilder setTopLeftCornerSize(float cornerSize) {
            this.topLeftCornerSize = new FixedCornerSize(cornerSize);
            return this;
          }

        public ShapeAppearanceModelBuilder setTopRightCornerSize(float cornerSize) {
            this.topRightCornerSize = new FixedCornerSize(cornerSize);
            return this;
          }

        // None of the corner treatments reports a size of its own, so the result is always -1
        public static float cornerSizeOf(CornerTreatment treatment) {
          if (treatment instanceof RoundedCornerTreatment) {
            return -1.0F;
          } else if (treatment instanceof CutCornerTreatment) {
            return -1.0F;
          }
          return -1.0F;
      
        }

        /**
         * Each call creates a new model; models built from one builder share its treatment and
         * size objects.
         */
        public ShapeAppearanceModel build() {
            return new ShapeAppearanceModel(this, null);
          }
      }

      /**
     * Returns {@code true} if this shape is a rounded rectangle, by checking edges, corner size and
     * corner treatments.
     */
    public boolean isRoundRect(RectF bounds) {
      // getClass().equals accepts only plain EdgeTreatment, so a subclass on any edge makes the
      // result false.
      boolean hasSameEdgeClass =
          bottomLeftEdge.getClass().equals(EdgeTreatment.class)
              && topRightEdge.getClass().equals(EdgeTreatment.class)
              && topLeftEdge.getClass().equals(EdgeTreatment.class)
              && bottomRightEdge.getClass().equals(EdgeTreatment.class);
  
      // Every corner size is measured against the same bounds and compared to top-left with ==, so
      // the sizes must match exactly as floats.
      float topLeftCornerResult = topLeftCornerSize.measureRect(bounds);
      boolean hasSameCornerSize =
          topRightCornerSize.measureRect(bounds) == topLeftCornerResult
              && bottomLeftCornerSize.measureRect(bounds) == topLeftCornerResult
              && bottomRightCornerSize.measureRect(bounds) == topLeftCornerResult;
  
      // instanceof also accepts subclasses of RoundedCornerTreatment; a CutCornerTreatment on any
      // corner gives false.
      boolean hasSameCornerClass =
          (topRightCorner instanceof RoundedCornerTreatment)
              && (topLeftCorner instanceof RoundedCornerTreatment)
              && (bottomRightCorner instanceof RoundedCornerTreatment)
              && (bottomLeftCorner instanceof RoundedCornerTreatment);
  
      return hasSameEdgeClass && hasSameCornerSize && hasSameCornerClass;
    }
    
    /**
     * Maps the attribute at index to a corner size: a dimension becomes a FixedCornerSize in
     * pixels, a fraction becomes a RelativeCornerSize, and anything else returns the default.
     */
    public static RectFractionMeasurer getCornerSize(
        TypedArray a, int index, RectFractionMeasurer defaultValue) {
        // peekValue gives null for an attribute absent from the array, which falls back to the
        // default.
        TypedValue value = a.peekValue(index);
        if (value == null) {
          return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
          // Example: 8dp at density 2 becomes FixedCornerSize(16).
          return new FixedCornerSize(
              TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
          // With base and parent base both 1, "50%" becomes 0.5.
          return new RelativeCornerSize(value.getFraction(1.0F, 1.0F));
        } else {
          return defaultValue;
        }
      }

}
