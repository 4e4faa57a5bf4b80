package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tma.app1tma.R;

/**
 * Opened by a tap on NetClient's download notification, whose intent action is the notification
 * id. It asks whether to cancel the download and, if so, broadcasts "Cancel" with extra
 * "notification_id", which NetClient's receiver handles.
 */
public class NotifyClickAct extends Activity
{
	public int notificationId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			notificationId = Integer.parseInt(getIntent().getAction());
		}
		catch (Exception e) {
			notificationId = 0;
		}

		new AlertDialog.Builder(this)
			.setMessage(R.string.dev_cancel_download)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent cancel = new Intent("Cancel");
					cancel.setPackage(getPackageName());
					cancel.putExtra("notification_id", notificationId);
					sendBroadcast(cancel);
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					finish();
				}
			})
			.show();
	}
}
