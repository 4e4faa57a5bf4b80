/*
 * A check box that reports its checked state to script handlers and takes its look from the global
 * theme held in ChromeClient.darkTheme. The constructor styles the text and button drawable from
 * that theme before applying the lowercase layout options. Every checked-state change reaches
 * onCheckedChanged. Unless notifyEnabled is cleared, that method calls the script change handler
 * and notifies the parent layout. setCheckedSilently clears the flag around setChecked. The tint
 * and colour-matrix setters each fetch the drawable again through createButtonDrawable, filter it
 * and install it as the button.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tma.app1tma.R;

import java.util.Locale;

import unnamed.AndroidUtils;
import unnamed.ColorMatrixUtils;

public class CheckBoxIF extends CheckBox implements IBase, CompoundButton.OnCheckedChangeListener {
  public Context context;
  public IOIOScript script;
  public String changeHandler;
  public boolean notifyEnabled = true;
  public String options;
  public String elementId;

  //Constructor
  public CheckBoxIF( Context context, String options )  {
    super(context);
    script = (IOIOScript) context;
    this.options = options.toLowerCase(Locale.ROOT);
    this.context = context;

    //Set callback function
    this.setOnCheckedChangeListener(this);

    // The theme's background mode is appended to the options with no separator, before any
    // drawable is built, so words in it such as "dark" or "fill" steer createButtonDrawable.
    if( ChromeClient.darkTheme.backgroundMode != null ) this.options += ChromeClient.darkTheme.backgroundMode.toLowerCase(Locale.ROOT);
    // Only values above -1 are applied, and the value is cast to int first.
    if( ChromeClient.darkTheme.textColor1 > -1 ) this.setTextColor( (int) ChromeClient.darkTheme.textColor1 );

    if( ChromeClient.darkTheme.highlightColor > -1 ) {
      Drawable d = createButtonDrawable();
      d.setColorFilter( (int) ChromeClient.darkTheme.highlightColor, PorterDuff.Mode.valueOf("SRC_IN") );
      this.setButtonDrawable(d);
    }
    else
      this.setButtonDrawable(createButtonDrawable());

    // When insets are set, the drawable installed here replaces the highlight-tinted one set just
    // above.
    if( ChromeClient.darkTheme.insets != null ) {
      // The four inset sides are read as colour-matrix settings: bottom is contrast, right is
      // brightness, left is saturation and top is hue.
      int contrast = ChromeClient.darkTheme.insets.bottom;
      int brightness = ChromeClient.darkTheme.insets.right;
      int saturation = ChromeClient.darkTheme.insets.left;
      int hue = ChromeClient.darkTheme.insets.top;

      Drawable d = createButtonDrawable();
      ColorMatrix m = ColorMatrixUtils.createColorMatrix( saturation, hue, brightness, contrast );
      d.setColorFilter( new ColorMatrixColorFilter( m ) );
      this.setButtonDrawable(d);
    }

    //Set layout parameters
    IOIOScript.setLayoutOptions( this, this.options, "" );

    //If disable sound effects
    if( this.options.indexOf("nosound" ) >-1 )
      this.setSoundEffectsEnabled( false );

    //Remove default side padding unless the holo theme is used.
    if (!ChromeClient.darkTheme.holoTheme)
      this.setPadding(12, 0, 4, 0);
  }

  public void onEvent( String event ) {
  }

  //Set Text label.
  public void setLabel( String label )  {
    this.setText(label);
  }

  //Handle on click (also used for check box!)
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked ) {
    // This is false only while setCheckedSilently runs, and then neither the handler nor the
    // parent layout hears of the change.
    if (notifyEnabled) {
      // extraArgument is set even when no change handler is assigned.
      script.extraArgument = elementId;
      if (changeHandler != null)
        script.callObject(elementId, changeHandler, "" + isChecked, 0);
    IOIOScript.sendToParentLayout( this, elementId );
    }
 }

  //Assign an id
  @Override
  public void SetId(String eltId) {
    elementId = eltId;
  }
  /**
   * Builds a new button drawable, filters it through a colour matrix made from the four values and
   * installs it as the button.
   */
  public void applyColorMatrix( int brightness, int saturation, int hue, int contrast )  {
    Drawable d = createButtonDrawable();
    ColorMatrix m = ColorMatrixUtils.createColorMatrix( hue, contrast, saturation, brightness );
    d.setColorFilter( new ColorMatrixColorFilter( m ) );
    this.setButtonDrawable( d );
  }


    public final Drawable createButtonDrawable() {
        int resId;

        // The holo or legacy style uses the platform's holo drawables looked up by name; options
        // containing "dark" select btn_check_holo_light, and all other options select
        // btn_check_holo_dark.
        if (ChromeClient.darkTheme.holoTheme || ChromeClient.darkTheme.legacyStyle) {
            if (options.indexOf("dark") > -1) {
                resId = AndroidUtils.getResourceIdInPackage(context, "drawable/btn_check_holo_light", "android");
            } else {
                resId = AndroidUtils.getResourceIdInPackage(context, "drawable/btn_check_holo_dark", "android");
            }
        } else {
            // Without "fill" the app's own btn_check drawable is used, otherwise the platform's
            // btn_check_material_anim.
            if (!options.contains("fill"))
                resId = R.drawable.btn_check;
            else
                resId = AndroidUtils.getResourceIdInPackage(context, "drawable/btn_check_material_anim", "android");
        }
        return this.getResources().getDrawable(resId);
    }


    //Check if the checkbox is checked ;)
  public boolean isOn()  {
    return this.isChecked();
 }

 public String getLabel() {
    return (String) this.getText();
 }

  public float getPropertyValue( String propName ) {
    return script.getTextSize( this, propName );
  }


  //Set if checked without firing changeHandler
  public void setCheckedSilently( boolean checked ) {
    // setChecked calls onCheckedChanged synchronously, and only if the state actually changes, so
    // the flag covers that call and is then restored.
    notifyEnabled = false;
    this.setChecked( checked );
    notifyEnabled = true;
  }

  public void setChangeHandler( String handler )  {
    changeHandler = handler;
 }

 public void setTintColor(int color, String mode) {
   Drawable d = createButtonDrawable();
   // mode must be an exact PorterDuff.Mode name such as "SRC_IN"; any other string makes valueOf
   // throw IllegalArgumentException.
   d.setColorFilter( color, PorterDuff.Mode.valueOf( mode ) );
  this.setButtonDrawable( d );
 }

  public void setDimension( float value, String units )  {
    this.script.setTextSize( this, value, units );
  }

}
