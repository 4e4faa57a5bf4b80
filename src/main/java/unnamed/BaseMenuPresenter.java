package unnamed;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Base presenter whose expandItem and collapseItem always return false.
 */
public abstract class BaseMenuPresenter implements Presenter {
    public Context appContext;
    public Context context;
    public MenuBuilder menuBuilder;
    public LayoutInflater inflater;
    public int itemLayoutResId;
    public int dropDownLayoutResId;
    public Presenter.Callback callback;
    public MenuDisplay menuView;
    public int itemCount;

    @Override
    public int getItemCount() {
      return itemCount;
    }
  
    /**
     * appContext, menuBuilder and menuView stay null here; the inflater comes from the given
     * context.
     */
    public BaseMenuPresenter(Context context, int itemLayoutResId, int dropDownLayoutResId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemLayoutResId = itemLayoutResId;
        this.dropDownLayoutResId = dropDownLayoutResId;
    } 

    @Override
    public void setCallback(Presenter.Callback callback) { 
        this.callback = callback;       
    }

    @Override
    public boolean expandItem(MenuBuilder menu, MenuEntry item) {
        return false;
    }

    @Override
    public boolean collapseItem(MenuBuilder menu, MenuEntry item) {
        return false;
    }

}
