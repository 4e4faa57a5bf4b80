package unnamed;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

//Holds a {@link FloatingActionButton} together with one of its listeners.
public class FabListenerHolder implements FabController.VisibilityListener {
  public final FloatingActionButton button;
  public final FloatingActionButton.a listener;

  public FabListenerHolder(FloatingActionButton fab, FloatingActionButton.a listener) {
    this.button = fab;
    this.listener = listener;
  }
}
