/*
 * Shows a scrolling grid of images, one cell per file path in items, with an optional label per
 * cell from titles, which is kept parallel to items only while showLabels is set. Loading, display
 * and caching are done by a plugin class loaded by name through PluginIF and called by reflection:
 * InitImageLoader once, DisplayImage per cell, RemoveFromCache and ClearCache on demand. Every
 * mutator changes items and titles in step, then calls notifyDataSetChanged so the adapter
 * redraws. Item clicks call the script handler with the quoted path and, with labels, the title.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;

public class ImageGridIF extends GridView implements IBase, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	public int columns = 0;
	public int cellWidth;
	public int cellHeight;
	public boolean showLabels = false;
	public String scaleMode;
	public int labelColor = Color.DKGRAY;
	
	
	public String elementId;
	public String clickHandler, longClickHandler;
	public ArrayList<String> items;
	public ArrayList<String> titles;

	public Context context;
	public PluginIF plugin;

	public static final int DEFAULT_VALUE = 0;

	/**
	 * width and height are the grid size split into cells; cacheMb of zero or less selects a 50 MB
	 * cache.
	 */
	public ImageGridIF(Context ctx, String list, float width, float height, int columns, int rows, int cacheMb, String scaleMode) throws ClassNotFoundException, 
		IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		super(ctx);
		context = ctx;
		this.scaleMode = scaleMode.toLowerCase();
	
		// The field keeps the raw value before the clamping below; setSpacing multiplies by it, so
		// a columns of 0 gives no horizontal spacing.
		this.columns = columns;
		if (this.scaleMode.contains("labels"))
		{
			showLabels = true;
		}
		IOIOScript.setLayoutOptions(this, this.scaleMode, "");
		
		// Clamping keeps the divisions safe: width 600 with columns 3 gives cellWidth 200, and
		// columns 0 becomes 1, giving 600.
		if (columns < 1) columns = 1;
		if (rows < 1) rows = 1;
		cellWidth = (int)(width / columns);
		cellHeight = (int)(height / rows);
		
		setBackgroundColor(Color.WHITE);
		setNumColumns(columns);
		setColumnWidth(GridView.AUTO_FIT);
		setSpacing(2, 2);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	
		// The plugin gets scaleMode as passed, not the lowercased field.
		this.plugin = new PluginIF(context, (IOIOScript) context, null, "org.androidscript.plugins.imagegrid.ImageGrid", ChromeClient.appCommandMode, scaleMode);
		// getMethod throws NoSuchMethodException if the loaded class lacks this signature, which
		// ends the constructor.
		Method initMethod = plugin.m_classToLoad.getMethod("InitImageLoader", Integer.class, Integer.class,Integer.class);
		// For example, cacheMb 20 gives 20971520 bytes.
		int cache = cacheMb * 1024 * 1024;
		if (cacheMb <= 0) cache = 50 * 1024 * 1024;
		initMethod.invoke(plugin.m_plugin, cellWidth, cellHeight,cache);
		
		// Must come after the plugin is built, because the new ImageAdapter looks up DisplayImage
		// on it; until loadItems runs, items, titles and adapter are null.
		loadItems(list, ","); 
	}

	/**
	 * Removes only the first exact match; stored paths are trimmed, so name must match the trimmed
	 * form. An unknown name changes nothing.
	 */
	public void removeItem(String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		int index = -1;
		for (int i = 0, n = items.size();i < n;i++)
		{
			if (items.get(i).compareTo(name) == 0)
			{
				index = i;
				break;
			}
		}
		if (index >= 0)
		{
			items.remove(index);
			if (showLabels) titles.remove(index);
			adapter.notifyDataSetChanged();
			// The cache entry is removed under the same resolved path that getView passes to
			// DisplayImage.
			name = this.resolvePath(name);
			Method removeMethod = plugin.m_classToLoad.getMethod("RemoveFromCache", String.class);
			removeMethod.invoke(plugin.m_plugin, name);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// A hidden grid, or one with no handler, ignores clicks.
		if (getVisibility() != View.INVISIBLE && getVisibility() != View.GONE && clickHandler != null)
		{
			// An item added by loadItems has a null title, which is written as the text null here.
			String arg = "\\\"" + items.get(position).trim() + "\\\"";
			if (showLabels) arg += ",\\\"" + titles.get(position) + "\\\"";
			((IOIOScript)context).callObject(elementId, clickHandler, arg, 0);
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
	{
		if (getVisibility() != View.INVISIBLE && getVisibility() != View.GONE && longClickHandler != null)
		{
			String arg = "\\\"" + items.get(position).trim() + "\\\"";
			if (showLabels) arg += ",\\\"" + titles.get(position) + "\\\"";
			((IOIOScript)context).callObject(elementId, longClickHandler, arg, 0);
		}
		// Always reports the long click as handled, even when hidden or without a handler.
		return(true);
	}

	@Override
	public void SetId(String id)
	{
		this.elementId = id;
	}
	
	public ImageAdapter adapter;
	/**
	 * title is stored only while showLabels is set.
	 */
	public void addItem(String file, String title)
	{
		items.add(file.trim());
		if (showLabels) titles.add(title);
		adapter.notifyDataSetChanged();
	}
	
	public void clearCache()
	{
		try
		{
			Method clearCache = plugin.m_classToLoad.getMethod("ClearCache");
			clearCache.invoke(plugin.m_plugin);
		}
		catch (Exception e) 
		{
			Log.e("Nxt", "Failed to clear cache", e);
		}
	}

	public int itemCount()
	{
		return(items.size());
	}

	/**
	 * i must be from 0 to itemCount(), or ArrayList throws IndexOutOfBoundsException.
	 */
	public void insertItem(int i, String _item, String _title)
	{
		items.add(i, _item.trim());
		if (showLabels) titles.add(i, _title);
		adapter.notifyDataSetChanged();
	}

	public final String resolvePath(String file)
	{
		// Convert relative paths to absolute path
		String realPath = AndroidUtils.mapPath(file, IOIOScript.mainDir);
		if (realPath.startsWith("/sdcard/") || realPath.startsWith("/storage/"))
		{
			realPath = "file://" + realPath;
		}
		else if (realPath.startsWith("/Sys/"))
		{
			// replace rewrites every occurrence of the prefix text, not only the leading one.
			realPath = realPath.replace("/Sys/", "assets://");
		}
		else if (realPath.startsWith("/Assets/"))
		{
			realPath = realPath.replace("/Assets/", "assets://");
		}
		else if (realPath.startsWith("/assets/"))
		{
			realPath = realPath.replace("/assets/", "assets://");
		}
		else if (realPath.startsWith("/android_asset/"))
		{
			realPath = realPath.replace("/android_asset/", "assets://");
		}
		
		return(realPath);
	}

	public void clearItems()
	{
		items.clear();
		if (showLabels) titles.clear();
		adapter.notifyDataSetChanged();
	}

	public void removeItemAt(int i)
	{
		items.remove(i);
		if (showLabels) titles.remove(i);
		adapter.notifyDataSetChanged();
	}

	/**
	 * delim is a regular expression, as String.split takes it. Blank and whitespace-only entries
	 * are skipped, so "a.png,,b.png" gives two items.
	 */
	public void loadItems(String list, String delim)
	{
		String[] arItems = list.split(delim);
		items = new ArrayList<String>();
		titles = new ArrayList<String>();
		for (int i = 0;i < arItems.length;i++)
		{
			if (arItems[i].trim().length() > 0)
			{
				items.add(arItems[i].trim());
				// A null placeholder keeps titles parallel; getView then shows the file name
				// instead.
				if (showLabels) titles.add(null);
			}
		}
		// A new adapter is made on each call, replacing the old one.
		adapter = new ImageAdapter(context);
		setAdapter(adapter);
	}

	public void setClickHandler(String clickHandler)
	{
		this.clickHandler = clickHandler;
	}
	
	public void setLongClickHandler(String longClickHandler)
	{
		this.longClickHandler = longClickHandler;
	}
	
	public void setSpacing(float h, float v)
	{
		// The horizontal gap scales with the column count: h 2 with 3 columns converts 6 dp to
		// pixels.
		int horiz = AndroidUtils.dpToPx(h * columns, context);
		int vert = AndroidUtils.dpToPx(v, context);
		setHorizontalSpacing(horiz);
		setVerticalSpacing(vert);
	}
	
	/**
	 * Applied when a cell is built, so recycled cells keep the color they were made with.
	 */
	public void setLabelColor(int argb)
	{
		labelColor = argb;
	}

	public class ImageAdapter extends BaseAdapter
	{
		public Context context;
		public Method displayMethod;

		/**
		 * If DisplayImage cannot be found, displayMethod stays null, and each getView call fails
		 * inside its try and shows no image.
		 */
		public ImageAdapter(Context c)
		{
			context = c;
			try
			{
				displayMethod = plugin.m_classToLoad.getMethod("DisplayImage", String.class, ImageView.class);
			}
			catch (Exception e)
			{
			}
		}
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int index) 
		{
			return null;
		}

		@Override
		public long getItemId(int index) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout cellContainer;
			TextView title = null;
        	ImageView image;
        	
			// A new cell is a vertical LinearLayout with the image at child 0 and, with labels,
			// the title at child 1; the recycling branch relies on that order.
			if (convertView == null)
        	{
        		cellContainer = new LinearLayout(context);
        		cellContainer.setOrientation(LinearLayout.VERTICAL);
        		cellContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        		AbsListView.LayoutParams layout = new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        		layout.width = cellWidth;
        		layout.height = cellHeight;
        		cellContainer.setLayoutParams(layout);
        		
        		image = new ImageView(context);
        		image.setAdjustViewBounds(true);
        		image.setPadding(0, 0, 0, 0);
        		// Checked in order, so a mode holding both fit and fill uses FIT_CENTER; with none
        		// of the words, CENTER_CROP applies.
        		if (scaleMode.contains("fit")) image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        		else if (scaleMode.contains("fill")) image.setScaleType(ImageView.ScaleType.FIT_XY);
        		else if (scaleMode.contains("shrink")) image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        		else image.setScaleType(ImageView.ScaleType.CENTER_CROP);

    			cellContainer.addView(image);
    			// With labels, the image's maximum height is reduced by 1.4 times the text size,
    			// so cellHeight 200 with 30 px text leaves 158.
    			if (showLabels)
    			{
    				title = new TextView(context);
    				title.setGravity(Gravity.CENTER_HORIZONTAL);
    				title.setHorizontallyScrolling(true);
    				title.setSingleLine(true);
    				title.setEllipsize(TextUtils.TruncateAt.END);
    				title.setTextColor(labelColor);
    				cellContainer.addView(title);
    				//If we are showing labels then reduce max size of image to make room for these
    				image.setMaxHeight(cellHeight - (int)(title.getTextSize() * 1.4f));
    			}
        	}
            else 
            {
            	cellContainer = (LinearLayout) convertView;
            	image = (ImageView)cellContainer.getChildAt(0);
            	if (showLabels) title = (TextView)cellContainer.getChildAt(1);
            }

            String file=null;
            try
            {
        		file = items.get(position).trim();
        		// The resolved path is what DisplayImage receives and what the default title is
        		// cut from.
        		file = resolvePath(file);
        		displayMethod.invoke(plugin.m_plugin, file, image);
        		if (showLabels)
        		{
        			String t = titles.get(position);
        			if (t == null) t = file.substring(file.lastIndexOf("/") + 1);
        			title.setText(t);
        		}
        	} 
            catch (Exception e) 
        	{
            	if (DebugFlags.enabled)
    				Log.d("Nxt", "Failed to load file/title");
        	}

			return cellContainer;
		}

	}
}
