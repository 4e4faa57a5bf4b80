/*
 * Turns each ListRowItem of a list into a row view, styled from one shared ListIF settings object.
 * Android's list machinery calls getView for each visible position. getView inflates
 * settings.layoutId when no recycled view is offered, then looks up the icon, title, subtitle and
 * text-layout children by id and sets their visibility, colours, typefaces, sizes, margins and
 * shadows. Sizes, margins and padding go through the IOIOScript that the adapter's context is cast
 * to, so whenever such a setting is active the context must be an IOIOScript, or the cast throws
 * and the row takes the error path. selectedPosition, set from outside, gives a row the selected
 * colours or, in menu style, a highlight background.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ListIF;
import com.tma.app1tma.R;

import java.util.ArrayList;

public class ListItemAdapter extends ArrayAdapter<ListRowItem> {
		
		/**
		 * getView reads rows from this list by position, not through getItem.
		 */
		public ArrayList<ListRowItem> items;
		public Context context;
		/**
		 * Shared styling for every row; its lazily built image getters are cached on it and reused
		 * by all rows.
		 */
		public ListIF settings;
		/**
		 * Position of the highlighted row; -1 matches no position, since list positions start at
		 * 0.
		 */
		public int selectedPosition=-1;
		
		public ListItemAdapter(ListIF lst, Context context, int resource,
				ArrayList<ListRowItem> objects) {
			super(context, resource, objects);
			this.items= objects;
			settings = lst;
			this.context = context;
		}

		/**
		 * Builds a new row view or restyles a recycled one. Any exception is logged and the
		 * recycled view, or an empty view, is returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				View view = convertView;
				if (view == null) {
					LayoutInflater vi;
					vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no parent, and the padding below is applied only here, so
					// recycled views keep the padding from their first inflation.
					view = vi.inflate(settings.layoutId, null);
					
					int eps = IOIOScript.scaledTextPixels(6, "");
					view.setPadding(eps, eps, eps, eps);
				}
				
				// An out-of-range position throws here and is caught below, giving the fallback
				// view.
				ListRowItem p = items.get(position);

				if (p != null) {
					// A p.rowColor above -1 is used as the row colour and wins over the menu
					// highlight.
					if (p.background>0)
		    			view.setBackgroundResource(p.background);
					// In menu style the selected row gets a translucent highlight
					else view.setBackgroundDrawable(p.rowColor>-1? new ColorDrawable((int)p.rowColor) : (settings.menuStyle? (position == selectedPosition? new ColorDrawable(0x22888888)
				        	: new ColorDrawable(Color.TRANSPARENT))
				        		: new ColorDrawable(Color.TRANSPARENT)));
					
					TextView LEFT = (TextView) view.findViewById(R.id.fa_icon);
					ImageView ICON = (ImageView) view.findViewById(R.id.icon);
					// When the layout has a text icon view and the row wants one, the row's name
					// is drawn as a glyph in the fallback typeface, and the image view is hidden.
					if (LEFT != null && p.hasIcon) {
						LEFT.setVisibility(View.VISIBLE);
						ICON.setVisibility(View.GONE);
						LEFT.setTypeface(settings.fallbackTypeface);
					    LEFT.setText(p.name);
					    LEFT.setTextColor(settings.subtitleColor);
					    if (settings.bigTextSize > 0)
					    	((IOIOScript)context).setTextSize(LEFT, settings.bigTextSize, settings.bigTextSizeUnit);
					    else if (settings.textSize > 0) {
					    	((IOIOScript)context).setTextSize(LEFT, settings.textSize*1.5f, settings.textSizeUnit);
					    }
					    // The width follows the size just set: a 40 px glyph gets a 52 px wide box
					    // (40 × 1.3).
					    LEFT.setWidth((int)(LEFT.getTextSize() * 1.3f));
					    if (settings.padding != null)
							((IOIOScript)context).setMargins(LEFT, settings.padding[0], settings.padding[1], settings.padding[2], settings.padding[3], settings.paddingUnit);
					    if (settings.iconWidth > -1) {
							((IOIOScript)context).setViewSize(LEFT, settings.iconWidth, -1, settings.widthUnit);
						}
					} else {
						if (LEFT != null)
							LEFT.setVisibility(View.GONE);
						if (ICON != null) {
							ICON.setVisibility(View.VISIBLE);
							// A resource icon wins. Otherwise a name containing a dot is loaded as
							// a thumbnail from the main directory, sized bigTextSize truncated or
							// 64, so 48.7 gives 48 by 48.
							if (p.icon>0)
								ICON.setImageResource(p.icon);
							else if (p.name!= null && p.name.indexOf(".") > -1) {
								int size = settings.bigTextSize > 0? (int)settings.bigTextSize  : 64;
								Bitmap bm = AndroidUtils.getThumbnail(context, p.name, size, size, IOIOScript.mainDir);
								Drawable drawable = new BitmapDrawable(bm);
								ICON.setImageDrawable(drawable);
							} else {
								// With no resource and no dotted name, the image view is hidden,
								// so a recycled row does not keep showing its old picture.
								ICON.setVisibility(View.GONE);
							}
						}
						if (settings.bigTextSize > 0)
							((IOIOScript)context).setViewSize(ICON, -1, settings.bigTextSize, settings.bigTextSizeUnit);
						if (settings.padding != null)
							((IOIOScript)context).setMargins(ICON, settings.padding[0], settings.padding[1], settings.padding[2], settings.padding[3], settings.paddingUnit);
						if (settings.iconWidth > -1) {
							((IOIOScript)context).setViewSize(ICON, settings.iconWidth, -1, settings.widthUnit);
						}
					}
					
					LinearLayout LINEAR = (LinearLayout) view.findViewById(R.id.textlayout);
					
					// Orientation is only switched to horizontal here. When it is on, the title
					// and subtitle wrap their content so they sit side by side.
					if (settings.horizontal)
						LINEAR.setOrientation(LinearLayout.HORIZONTAL);
					
					if (settings.outerPadding != null)
						((IOIOScript)context).setPadding(LINEAR, settings.outerPadding[0], settings.outerPadding[1], settings.outerPadding[2], settings.outerPadding[3], settings.outerPaddingUnit);
					
					TextView TOP = (TextView) view.findViewById(R.id.toptext);
					
					if (TOP != null) {
						if (settings.horizontal)
							TOP.setLayoutParams(new LinearLayout.LayoutParams(
		                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						
						// regularWeight picks the normal style, otherwise bold, with or without
						// the custom typeface.
						if (settings.typeface != null) {
							TOP.setTypeface(settings.typeface, settings.regularWeight?Typeface.NORMAL:Typeface.BOLD);
						} else 
							TOP.setTypeface(null, settings.regularWeight?Typeface.NORMAL:Typeface.BOLD);

						
						if (settings.textSize > 0) {
							((IOIOScript)context).setTextSize(TOP, settings.textSize, settings.textSizeUnit);
						}

						// A p.titleColor above -1 sets the title colour for the row and overrides
						// the selected and unselected colours.
						if (p.titleColor > -1)
							TOP.setTextColor((int)p.titleColor);
						else {
							// Outside menu style the selected row is marked by its title colour;
							// in menu style it is marked by the background instead.
							if (position == selectedPosition && !settings.menuStyle) {
								TOP.setTextColor(settings.itemTextColor);
							} else {
								TOP.setTextColor(settings.titleColor);
							}
						}
						// buttonStyle 1 to 4 choose fixed one-pixel shadows. Any other value falls
						// through to the custom title shadow, which is used only when
						// titleShadowDx is above 0.
						if (settings.buttonStyle==1)
							TOP.setShadowLayer(1, 0, -2, 0x88000000);
						else if (settings.buttonStyle==2)
							TOP.setShadowLayer(1, 0, 2, 0x55000000);
						else if (settings.buttonStyle==3)
							TOP.setShadowLayer(1, 0, 1, 0x88FFFFFF);
						else if (settings.buttonStyle==4)
							TOP.setShadowLayer(1, 0, -1, 0x88000000);
						else if (settings.titleShadowDx > 0)
							TOP.setShadowLayer(settings.titleShadowDx, settings.titleShadowDy, settings.titleShadowRadius, settings.titleShadowColor);
						if (settings.titlePadding != null)
							settings.script.setMargins(TOP, settings.titlePadding[0], settings.titlePadding[1], settings.titlePadding[2], settings.titlePadding[3], settings.titlePaddingUnit);
						if (settings.centered)
							TOP.setGravity(Gravity.CENTER_HORIZONTAL);
						if (settings.titleWidth > -1) {
							((IOIOScript)context).setViewSize(TOP, settings.titleWidth, -1, settings.widthUnit);
						}
						// Ellipsizing needs single-line mode, so both are set together.
						if (settings.titleEllipsize != null) {
							TOP.setSingleLine(true);
							TOP.setEllipsize(settings.titleEllipsize);
						}
						CharSequence text;
						if (settings.htmlEnabled) {
							// Built once, using the paint of the first title view that reaches
							// here, then cached on settings and shared by all later rows.
							if (settings.titleImageGetter == null) {
								settings.titleImageGetter = new HtmlImageGetter(settings.context, TOP.getPaint(), IOIOScript.mainDir);
							}
							text = Html.fromHtml(p.text, settings.titleImageGetter, settings.config);
						} else
							text = p.text;
						
						TOP.setText(text);
					}
					TextView BOTTOM = (TextView) view.findViewById(R.id.bottomtext);
					if (BOTTOM != null) {
						if (settings.horizontal)
							BOTTOM.setLayoutParams(new LinearLayout.LayoutParams(
		                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						
						CharSequence text2 = p.subtext;
						// A null subtext hides the bottom line; otherwise it is made visible again.
						if (text2 != null) {
							BOTTOM.setVisibility(View.VISIBLE);
							if (settings.htmlEnabled) {
								// A separate cached getter for subtitles, built from the paint of
								// the first subtitle view that reaches here.
								if (settings.bodyImageGetter == null) {
									settings.bodyImageGetter = new HtmlImageGetter(settings.context, BOTTOM.getPaint(), IOIOScript.mainDir);
								}
								text2 = Html.fromHtml(p.subtext, settings.bodyImageGetter, settings.config);
							}
							BOTTOM.setText(text2);
						} else {
							BOTTOM.setVisibility(View.GONE);
						}
						
						if (settings.subtextSize > 0) {
							((IOIOScript)context).setTextSize(BOTTOM, settings.subtextSize, settings.subtextSizeUnit);
						}
						if (settings.typeface != null)
							BOTTOM.setTypeface(settings.typeface);
						// The row's title colour, so both lines match.
						if (p.titleColor > -1)
							BOTTOM.setTextColor((int)p.titleColor);
						else {
							// Selected rows outside menu style use detailColor for the subtitle,
							// pairing with itemTextColor on the title.
							if (position == selectedPosition && !settings.menuStyle) {
								BOTTOM.setTextColor(settings.detailColor);
							} else {
								BOTTOM.setTextColor(settings.subtitleColor);
							}
						}
						if (settings.bodyPadding != null)
							settings.script.setMargins(BOTTOM, settings.bodyPadding[0], settings.bodyPadding[1], settings.bodyPadding[2], settings.bodyPadding[3], settings.bodyPaddingUnit);
						if (settings.bodyWidth > -1) {
							((IOIOScript)context).setViewSize(BOTTOM, settings.bodyWidth, -1, settings.widthUnit);
						}
						// Menu style right-aligns the subtitle within its view.
						if (settings.menuStyle)
							BOTTOM.setGravity(Gravity.RIGHT);
						if (settings.bodyEllipsize != null) {
							BOTTOM.setSingleLine(true);
							BOTTOM.setEllipsize(settings.bodyEllipsize);
						}
						if (settings.bodyShadowDx > 0)
							BOTTOM.setShadowLayer(settings.bodyShadowDx, settings.bodyShadowDy, settings.bodyShadowRadius, settings.bodyShadowColor);
					}
				}
				return view;
			} catch (Exception e) {
				// A failure in one row, including a failed cast of the context, is logged at
				// verbose level and does not stop the list from drawing.
				Log.v("Nxt", "Error displaying list item: ", e);
				return convertView != null ? convertView : new View(getContext());
			}
		}

	}
