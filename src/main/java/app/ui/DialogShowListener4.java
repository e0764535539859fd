/*
 * Show listener that, once the dialog is on screen, attaches to the dialog's positive button a
 * DialogClickListener4 carrying the activity, the three spinners, the item list, the dialog and
 * mode 3.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import art.lazying.echomind.OnlyIdeasActivity;

import java.util.List;

public final class DialogShowListener4 implements DialogInterface.OnShowListener
{
	public final OnlyIdeasActivity activity;
	public final Spinner categorySpinner;
	public final AlertDialog dialog;
	public final List items;
	public final Spinner modeSpinner;
	public final Spinner styleSpinner;

	public DialogShowListener4(OnlyIdeasActivity activity, AlertDialog dialog, Spinner categorySpinner, List items, Spinner modeSpinner, Spinner styleSpinner)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.categorySpinner = categorySpinner;
		this.items = items;
		this.modeSpinner = modeSpinner;
		this.styleSpinner = styleSpinner;
	}

	/**
	 * Runs on show because AlertDialog buttons are only available after the dialog is shown; -1 is
	 * DialogInterface.BUTTON_POSITIVE.
	 */
	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		((AlertDialog)dialog).getButton(-1).setOnClickListener(new DialogClickListener4(activity, categorySpinner, items, modeSpinner, styleSpinner, dialog, 3));
	}
}
