/*
 * Builds a rectangle's outline Path from a ShapeAppearanceModel's four corner and four edge
 * treatments. Each piece is made in a local frame and placed by a matrix: corner i is rotated by
 * (i+1)*90 degrees and moved to its corner of the bounds, and edge i's frame starts at corner i's
 * mapped (c, d) point. calculatePath sets every matrix first, then walks the corners clockwise
 * from top right, linking each corner and appending its edge. Edges that overlap a corner are
 * collected apart and unioned in at the end. All scratch state lives in reused fields, so one
 * instance must not build two outlines at once.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class ShapePathProvider {
    public interface Callback {
    }

    /**
     * Indexed 0 top right, 1 bottom right, 2 bottom left, 3 top left, the order set by the anchor
     * switch in calculatePath.
     */
    public final ShapePath[] cornerPaths;
    public final Matrix[] cornerTransforms;
    /**
     * Edge i runs from corner i to corner (i + 1) % 4.
     */
    public final Matrix[] edgeTransforms;
    public final PointF tmpPoint;
    /**
     * Collects the edges drawn apart from the main path; it is rewound at the start of each call
     * and unioned in at the end.
     */
    public final Path edgePath;
    public final Path cornerPath;
    public final ShapePath shapePath;
    public final float[] vertices;
    public final float[] tmpVertices;
    public final Path cornerEdgePath;
    public final Path overlapPath;
    /**
     * When false, every edge is appended straight to the result and no overlap tests run.
     */
    public boolean edgeIntersectionCheckEnabled;

    // Shared instance.
    public static class Holder {
        /**
         * Java creates this when Holder is first used, and every caller shares its scratch fields.
         */
        public static final ShapePathProvider INSTANCE = new ShapePathProvider();
    }

    public ShapePathProvider() {
        this.cornerPaths = new ShapePath[4];
        this.cornerTransforms = new Matrix[4];
        this.edgeTransforms = new Matrix[4];
        this.tmpPoint = new PointF();
        this.edgePath = new Path();
        this.cornerPath = new Path();
        this.shapePath = new ShapePath();
        this.vertices = new float[2];
        this.tmpVertices = new float[2];
        this.cornerEdgePath = new Path();
        this.overlapPath = new Path();
        this.edgeIntersectionCheckEnabled = true;

        for(int i = 0; i < 4; ++i) {
            this.cornerPaths[i] = new ShapePath();
            this.cornerTransforms[i] = new Matrix();
            this.edgeTransforms[i] = new Matrix();
        }

    }

    public void calculatePath(ShapeAppearanceModel shapeAppearance, float interpolation, RectF bounds, Path path) {
        this.calculatePath(shapeAppearance, interpolation, bounds, null, path);
    }

    /**
     * The first loop must set all four corner matrices before the second loop runs, because edge i
     * is measured against corner (i + 1) % 4. The index-to-corner mapping is repeated in the
     * treatment, size, anchor and edge switches, so all of them must change together.
     */
    public void calculatePath(ShapeAppearanceModel shapeAppearance, float interpolation, RectF bounds, Callback callback, Path path) {
        path.rewind();
        this.edgePath.rewind();
        this.cornerPath.rewind();
        this.cornerPath.addRect(bounds, Path.Direction.CW);

        int opposite;
        CornerTreatment cornerTreatment;
        int adjacent;
        for(opposite = 0; opposite < 4; ++opposite) {
            switch(opposite) {
                case 1:
                    cornerTreatment = shapeAppearance.c;
                    break;
                case 2:
                    cornerTreatment = shapeAppearance.d;
                    break;
                case 3:
                    cornerTreatment = shapeAppearance.a;
                    break;
                case 0:
                default:
                    cornerTreatment = shapeAppearance.b_2;
            }

            RectFractionMeasurer cornerSize;
            switch(opposite) {
                case 1:
                    cornerSize = shapeAppearance.g;
                    break;
                case 2:
                    cornerSize = shapeAppearance.h;
                    break;
                case 3:
                    cornerSize = shapeAppearance.e;
                    break;
                case 0:
                default:
                    cornerSize = shapeAppearance.f;
            }

            ShapePath cornerPath = this.cornerPaths[opposite];
            float size = cornerSize.measureRect(bounds);
            cornerTreatment.a(cornerPath, 90.0F, interpolation, size);
            // Corner 0 gets 90, 1 gets 180, 2 gets 270 and 3 gets 360 degrees.
            float edgeAngle = (float)((opposite + 1) * 90);
            this.cornerTransforms[opposite].reset();
            switch(opposite) {
                case 1:
                    this.tmpPoint.set(bounds.right, bounds.bottom);
                    break;
                case 2:
                    this.tmpPoint.set(bounds.left, bounds.bottom);
                    break;
                case 3:
                    this.tmpPoint.set(bounds.left, bounds.top);
                    break;
                case 0:
                default:
                    this.tmpPoint.set(bounds.right, bounds.top);
            }

            this.cornerTransforms[opposite].setTranslate(this.tmpPoint.x, this.tmpPoint.y);
            // preRotate after setTranslate applies the rotation first, so a local point is turned
            // about the origin and then moved onto the bounds corner.
            this.cornerTransforms[opposite].preRotate(edgeAngle);
            this.vertices[0] = this.cornerPaths[opposite].c;
            this.vertices[1] = this.cornerPaths[opposite].d;
            this.cornerTransforms[opposite].mapPoints(this.vertices);
            this.edgeTransforms[opposite].reset();
            // Edge i's frame has its origin at corner i's mapped (c, d) point and uses the same
            // rotation as the corner.
            this.edgeTransforms[opposite].setTranslate(this.vertices[0], this.vertices[1]);
            this.edgeTransforms[opposite].preRotate(edgeAngle);
        }

        for(opposite = 0; opposite < 4; ++opposite) {
            this.vertices[0] = this.cornerPaths[opposite].a;
            this.vertices[1] = this.cornerPaths[opposite].b;
            this.cornerTransforms[opposite].mapPoints(this.vertices);
            // Corner 0 opens the path; each later corner draws a straight line from wherever the
            // path currently ends to its mapped (a, b) point.
            if (opposite == 0) {
                path.moveTo(this.vertices[0], this.vertices[1]);
            } else {
                path.lineTo(this.vertices[0], this.vertices[1]);
            }

            this.cornerPaths[opposite].c(this.cornerTransforms[opposite], path);
            // The callback must be a ShapeCallbackImpl. The matrix and operation list are copied
            // because this matrix and ShapePath are reused on the next call.
            if (callback != null) {
                ShapePath cornerPath = this.cornerPaths[opposite];
                Matrix cornerPathTransform = this.cornerTransforms[opposite];
                ShapeCallbackImpl shapeCallback = (ShapeCallbackImpl) callback;
                shapeCallback.this$0.incompatibleShadowOps.set(opposite, false);
                cornerPath.b(cornerPath.f);
                Matrix transformCopy = new Matrix(cornerPathTransform);
                ArrayList operations = new ArrayList<>(cornerPath.h);
                shapeCallback.this$0.cornerShadowOperations[opposite] = new TransformedShadowOperation(cornerPath, operations, transformCopy);
            }

            adjacent = (opposite + 1) % 4;
            this.vertices[0] = this.cornerPaths[opposite].c;
            this.vertices[1] = this.cornerPaths[opposite].d;
            this.cornerTransforms[opposite].mapPoints(this.vertices);
            this.tmpVertices[0] = this.cornerPaths[adjacent].a;
            this.tmpVertices[1] = this.cornerPaths[adjacent].b;
            this.cornerTransforms[adjacent].mapPoints(this.tmpVertices);
            // The gap from corner i's mapped (c, d) point to the next corner's mapped (a, b)
            // point, less 0.001 and floored at 0: points 10 apart give 9.999, and coinciding
            // points give 0 instead of -0.001.
            float sideLength = Math.max((float)Math.hypot((double)(this.vertices[0] - this.tmpVertices[0]), (double)(this.vertices[1] - this.tmpVertices[1])) - 0.001F, 0.0F);
            this.vertices[0] = this.cornerPaths[opposite].c;
            this.vertices[1] = this.cornerPaths[opposite].d;
            this.cornerTransforms[opposite].mapPoints(this.vertices);
            float centerToVertex;
            // Edges 0 and 2 run vertically, so the distance is measured along y from the bounds'
            // center, while edges 1 and 3 use x. With top 0, height 100 and y 10 this gives |50 -
            // 10| = 40.
            if (opposite != 1 && opposite != 3) {
                centerToVertex = Math.abs(bounds.centerY() - this.vertices[1]);
            } else {
                centerToVertex = Math.abs(bounds.centerX() - this.vertices[0]);
            }

            this.shapePath.e(0.0F, 0.0F);
            EdgeTreatment edgeTreatment;
            switch(opposite) {
                case 1:
                    edgeTreatment = shapeAppearance.k;
                    break;
                case 2:
                    edgeTreatment = shapeAppearance.l;
                    break;
                case 3:
                    edgeTreatment = shapeAppearance.i;
                    break;
                case 0:
                default:
                    edgeTreatment = shapeAppearance.j;
            }

            edgeTreatment.q(sideLength, centerToVertex, interpolation, this.shapePath);
            this.cornerEdgePath.reset();
            // cornerEdgePath receives the edge in bounds coordinates only for the overlap tests
            // that follow.
            this.shapePath.c(this.edgeTransforms[opposite], this.cornerEdgePath);
            // Edges that overlap a corner are drawn separately and merged at the end.
            if (this.edgeIntersectionCheckEnabled && (edgeTreatment.b() || this.cornerOverlaps(this.cornerEdgePath, opposite) || this.cornerOverlaps(this.cornerEdgePath, adjacent))) {
                this.cornerEdgePath.op(this.cornerEdgePath, this.cornerPath, Path.Op.DIFFERENCE);
                this.vertices[0] = this.shapePath.a;
                this.vertices[1] = this.shapePath.b;
                this.edgeTransforms[opposite].mapPoints(this.vertices);
                // Each such edge starts its own subpath in edgePath, and the next corner's lineTo
                // bridges the main path across the gap.
                this.edgePath.moveTo(this.vertices[0], this.vertices[1]);
                this.shapePath.c(this.edgeTransforms[opposite], this.edgePath);
            } else {
                this.shapePath.c(this.edgeTransforms[opposite], path);
            }

            if (callback != null) {
                ShapePath edgePath = this.shapePath;
                Matrix edgeTransform = this.edgeTransforms[opposite];
                ShapeCallbackImpl shapeCallback = (ShapeCallbackImpl) callback;
                // Edge flags sit at indices 4 to 7, after the four corner flags.
                shapeCallback.this$0.incompatibleShadowOps.set(opposite + 4, false);
                edgePath.b(edgePath.f);
                Matrix transformCopy = new Matrix(edgeTransform);
                ArrayList operations = new ArrayList<>(edgePath.h);
                shapeCallback.this$0.edgeShadowOperations[opposite] = new TransformedShadowOperation(edgePath, operations, transformCopy);
            }
        }

        // The union runs only when some edge was collected apart; path.op with one operand stores
        // the result back into path.
        path.close();
        this.edgePath.close();
        if (!this.edgePath.isEmpty()) {
            path.op(this.edgePath, Path.Op.UNION);
        }

    }

    // Intersects the given edge path with the corner's path and checks whether anything remains.
    public final boolean cornerOverlaps(Path edgePath, int cornerIndex) {
        // Reads cornerTransforms, so it gives valid results only after calculatePath's first loop
        // has set them.
        this.overlapPath.reset();
        this.cornerPaths[cornerIndex].c(this.cornerTransforms[cornerIndex], this.overlapPath);
        RectF bounds = new RectF();
        edgePath.computeBounds(bounds, true);
        this.overlapPath.computeBounds(bounds, true);
        this.overlapPath.op(edgePath, Path.Op.INTERSECT);
        this.overlapPath.computeBounds(bounds, true);
        // An edge that only touches the corner leaves empty bounds and counts as no overlap.
        return !bounds.isEmpty() || bounds.width() > 1.0F && bounds.height() > 1.0F;
    }
}
