/*
 * Draws a group of mt.f operations as one: its a method passes the shadow renderer, translationY
 * and canvas on to each child in list order.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.List;

public class GroupOperation extends mt.f {
    public final List<mt.f> operations;
    public final Matrix transform;

    public GroupOperation(mt shapePath, final List<mt.f> list, final Matrix matrix) {
        super();
        this.operations = list;
        this.transform = matrix;
    }

    @Override
    public void a(final Matrix matrix, final ws shadowRenderer, final int translationY, final Canvas canvas) {
        for (final mt.f operation : this.operations) {
            // Children get this group's stored transform, not the matrix passed in.
            operation.a(this.transform, shadowRenderer, translationY, canvas);
        }
    }
}
