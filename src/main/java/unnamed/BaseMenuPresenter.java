/*
 * Base for menu presenters that keeps the context, a LayoutInflater made from it, the item and
 * drop-down layout ids, and the callback; subclasses supply the remaining MenuPresenter methods.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.view.menu.MenuView;

public abstract class BaseMenuPresenter implements MenuPresenter {
    public Context appContext;
    public Context context;
    public MenuBuilder menuBuilder;
    public LayoutInflater inflater;
    public int itemLayoutResId;
    public int dropDownLayoutResId;
    public MenuPresenter.Callback callback;
    public MenuView menuView;
    public int itemCount;

    /**
     * The presenter id is the current itemCount, which the constructor leaves at 0.
     */
    @Override
    public int getId() {
      return itemCount;
    }
  
    public BaseMenuPresenter(Context context, int itemLayoutResId, int dropDownLayoutResId) {
        this.context = context;
        // The inflater is bound to the context given here; appContext, menuBuilder and menuView
        // stay null after construction.
        inflater = LayoutInflater.from(context);
        this.itemLayoutResId = itemLayoutResId;
        this.dropDownLayoutResId = dropDownLayoutResId;
    } 

    @Override
    public void setCallback(MenuPresenter.Callback callback) { 
        this.callback = callback;       
    }

    /**
     * Returning false in both methods reports that this presenter does not expand or collapse
     * action views.
     */
    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

}
