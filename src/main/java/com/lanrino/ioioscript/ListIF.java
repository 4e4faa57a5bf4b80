package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tma.app1tma.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.HtmlImageGetter;
import unnamed.IgnoreTagHandler;
import unnamed.ListItemAdapter;
import unnamed.ListRowItem;

/**
 * List of rows made from "title:body:icon" items separated by a delimiter. Rows are drawn by
 * ListItemAdapter from the style fields below; touches and long touches go to script callbacks
 * with the row's title, body, icon and index.
 */
public class ListIF extends ListView implements IBase, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	public Context context;
	public IOIOScript script;
	public String elementId;
	public String styleFlags;
	public String delimiter;
	public int layoutId=R.layout.list_row;
	// A menu list hides the menu and sends OnMenu(title) when a row is touched.
	public boolean autoHide=false;
	public String touchAction,longTouchAction;
	public ArrayList<ListRowItem> rows=new ArrayList<ListRowItem>();
	public ListItemAdapter adapter;

	// Style read by ListItemAdapter and ListRowItem.
	public Typeface typeface,fallbackTypeface;
	public float textSize=-1,bigTextSize=-1,subtextSize=-1;
	public String textSizeUnit="",bigTextSizeUnit="",subtextSizeUnit="";
	public float[] padding,outerPadding,titlePadding,bodyPadding;
	public String paddingUnit="",outerPaddingUnit="",titlePaddingUnit="",bodyPaddingUnit="";
	// Widths of the icon, title and body columns (-1 = as laid out), in the unit widthUnit.
	public float iconWidth=-1,titleWidth=-1,bodyWidth=-1;
	public String widthUnit="";
	public float titleShadowDx=0,titleShadowDy=0,titleShadowRadius=0;
	public int titleShadowColor=0;
	public float bodyShadowDx=0,bodyShadowDy=0,bodyShadowRadius=0;
	public int bodyShadowColor=0;
	public TextUtils.TruncateAt titleEllipsize,bodyEllipsize;
	// Title colour (titleColor), body colour (subtitleColor), and both colours of the
	// selected row (itemTextColor, detailColor).
	public int subtitleColor,itemTextColor,titleColor,detailColor;
	public boolean menuStyle=false,horizontal=false,centered=false,regularWeight=false,htmlEnabled=false;
	public int buttonStyle=0;
	public HtmlImageGetter titleImageGetter,bodyImageGetter;
	public Html.TagHandler config=new IgnoreTagHandler();

	public ListIF(Context context_,String list,String options,String delimiter_)
	{
		super(context_);
		context=context_;
		script=(IOIOScript)context_;
		styleFlags=options.toLowerCase(Locale.ROOT);
		delimiter=(delimiter_==null || delimiter_.length()==0)?",":delimiter_;

		titleColor=ChromeClient.darkTheme.textColor1>-1?(int)ChromeClient.darkTheme.textColor1:0xFFFFFFFF;
		subtitleColor=ChromeClient.darkTheme.textColor2>-1?(int)ChromeClient.darkTheme.textColor2:0xFFAAAAAA;
		itemTextColor=detailColor=ChromeClient.darkTheme.highlightColor>-1?(int)ChromeClient.darkTheme.highlightColor:0xFF33B5E5;

		// Row backgrounds (see ListRowItem.setBackgroundFromName) choose readable text colours and
		// the title shadow of ListItemAdapter's buttonStyle.
		if (styleFlags.contains("white") || styleFlags.contains("alumbutton"))
		{
			titleColor=0xFF222222;
			subtitleColor=0xFF555555;
			buttonStyle=styleFlags.contains("alumbutton")?3:2;
		}
		else if (styleFlags.contains("black") || styleFlags.contains("darkbutton"))
		{
			titleColor=0xFFFFFFFF;
			subtitleColor=0xFFBBBBBB;
			buttonStyle=1;
		}
		else if (styleFlags.contains("greenbutton") || styleFlags.contains("orangebutton"))
		{
			titleColor=0xFFFFFFFF;
			subtitleColor=0xFFEEEEEE;
			buttonStyle=4;
		}
		menuStyle=styleFlags.contains("menu");
		horizontal=styleFlags.contains("horiz");
		centered=styleFlags.contains("center");
		regularWeight=styleFlags.contains("normal");
		htmlEnabled=styleFlags.contains("html");
		if (styleFlags.contains("monospace"))
			typeface=Typeface.MONOSPACE;

		adapter=new ListItemAdapter(this,context,layoutId,rows);
		setList(list,delimiter);
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	@Override
	public void SetId(String id)
	{
		elementId=id;
	}

	/**
	 * Replaces the rows. Each item is "title", "title:body" or "title:body:icon"; a body of
	 * "null" is no body.
	 */
	public void setList(String list,String delim)
	{
		if (delim==null || delim.length()==0) delim=delimiter;
		rows.clear();
		if (list!=null && list.length()>0)
		{
			for (String item:list.split(java.util.regex.Pattern.quote(delim)))
				rows.add(makeRow(item));
		}
		adapter.selectedPosition=-1;
		adapter.notifyDataSetChanged();
	}

	public ListRowItem makeRow(String item)
	{
		String[] parts=item.split(":",-1);
		ListRowItem row=new ListRowItem(this);
		row.setLabel(parts[0]);
		if (parts.length>1 && !parts[1].equals("null"))
			row.setSubtitle(parts[1]);
		if (parts.length>2 && parts[2].length()>0)
			row.setName(parts[2]);
		row.setBackgroundFromName(styleFlags);
		return row;
	}

	/**
	 * The rows as "title:body:icon" items joined by the delimiter, like the list they were made
	 * from.
	 */
	public String getList(String delim)
	{
		if (delim==null || delim.length()==0) delim=delimiter;
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<rows.size();i++)
		{
			ListRowItem row=rows.get(i);
			if (i>0) sb.append(delim);
			sb.append(row.text);
			if (row.subtext!=null || row.name!=null)
				sb.append(":").append(row.subtext!=null?row.subtext:"null");
			if (row.name!=null)
				sb.append(":").append(row.name);
		}
		return sb.toString();
	}

	/** Marks a row as selected (drawn in the selected colours); -1 selects none. */
	public void selectItemByIndex(int index)
	{
		adapter.selectedPosition=index;
		adapter.notifyDataSetChanged();
	}

	public void setOnTouch(String function)
	{
		touchAction=function;
	}

	public void setOnLongTouch(String function)
	{
		longTouchAction=function;
	}

	public void setTextSize(float size,String unit)
	{
		textSize=size;
		textSizeUnit=unit;
		adapter.notifyDataSetChanged();
	}

	public String rowArgs(int position)
	{
		ListRowItem row=rows.get(position);
		return "\\\""+escapeArg(row.text)+"\\\",\\\""+escapeArg(row.subtext!=null?row.subtext:"")+"\\\",\\\""
				+escapeArg(row.name!=null?row.name:"")+"\\\","+position;
	}

	private static String escapeArg(String s)
	{
		if (s==null) return "";
		return s.replace("\\","\\\\\\\\").replace("\"","\\\\\\\"");
	}

	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id)
	{
		selectItemByIndex(position);
		if (autoHide)
		{
			script.OnEvent("if(typeof OnMenu=='function') OnMenu(\\\""+escapeArg(rows.get(position).text)+"\\\")");
			script.hideMenuOverlay();
		}
		if (touchAction!=null)
		{
			script.extraArgument=elementId;
			script.callObject(elementId,touchAction,rowArgs(position),0);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent,View view,int position,long id)
	{
		if (longTouchAction==null)
			return false;
		script.extraArgument=elementId;
		script.callObject(elementId,longTouchAction,rowArgs(position),0);
		return true;
	}
}
