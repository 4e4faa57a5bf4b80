package com.lanrino.ioioscript;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

/**
 * Text edit box laid out by its options. Text changes (not those made by setInitialText) and the
 * enter key are sent to script callbacks by name.
 */
public class EditTextIF extends EditText implements IBase, TextView.OnEditorActionListener
{
	public IOIOScript script;
	public Context context;
	public String elementId;
	public String options;
	public String changeAction,enterAction;
	public boolean notifyEnabled=false;

	public EditTextIF(Context context_,String options_)
	{
		super(context_);
		context=context_;
		script=(IOIOScript)context_;
		options=options_.toLowerCase(Locale.ROOT);

		long color=ChromeClient.darkTheme.textColor1;
		if (color>-1)
			this.setTextColor((int)color);
		IOIOScript.setLayoutOptions(this,options,"");
		this.setOnEditorActionListener(this);
		notifyEnabled=true;
	}

	@Override
	public void SetId(String id)
	{
		elementId=id;
	}

	/** Sets the text without firing the change callback. */
	public void setInitialText(String text)
	{
		notifyEnabled=false;
		this.setText(text);
		notifyEnabled=true;
	}

	public String getPlainText()
	{
		return this.getText().toString();
	}

	public void setOnChange(String function)
	{
		changeAction=function;
	}

	public void setOnEnter(String function)
	{
		enterAction=function;
	}

	// TextView calls this on every change of the text, also while the constructors run; the
	// changes made there are not reported.
	@Override
	public void onTextChanged(CharSequence text,int start,int lengthBefore,int lengthAfter)
	{
		super.onTextChanged(text,start,lengthBefore,lengthAfter);
		if (notifyEnabled)
		{
			script.extraArgument=elementId;
			if (changeAction!=null)
				script.callObject(elementId,changeAction,"",0);
			IOIOScript.sendToParentLayout(this,elementId);
		}
	}

	@Override
	public boolean onEditorAction(TextView v,int actionId,KeyEvent event)
	{
		boolean enter=actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT
				|| (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN);
		if (!enter || enterAction==null)
			return false;
		script.extraArgument=elementId;
		script.callObject(elementId,enterAction,"",0);
		return true;
	}
}
