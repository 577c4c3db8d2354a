/*
 * Declares what a host supplies to PIN-checking code: its activity, context, dialog display and
 * layout reset, plus callbacks for PIN results, retry, cancel, new account and reset.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public interface IPinCheck {
	
	public Activity getActivity();

	public Context getContext();

	public void showDialog(Dialog dialog);
	
	public void resetLayout(View activeView);
	
	public void onPinRetreivedOk();
	
	public void onCorrectPinEntered();
	
	public void onNewAccount();
	
	public void onRetryOk();
	
	public void onPinCancelled();
	
	public void reset();
}
