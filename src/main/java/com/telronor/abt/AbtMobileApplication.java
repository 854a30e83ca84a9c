/*
 * Turns on ACRA crash reporting, shown to the user as a toast, only when no debugger is attached
 * as the application starts.
 */
package com.telronor.abt;

import android.app.Application;
import android.os.Debug;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
	forceCloseDialogAfterToast = false,
	formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
	mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class AbtMobileApplication extends Application {
	
	@Override
	public void onCreate() {
		// The debugger check runs once here, so attaching a debugger later does not turn reporting
		// off.
		if (!isDebug()) {
			ACRA.init(this);
		}
		super.onCreate();
	}

	public boolean isDebug() {
		return Debug.isDebuggerConnected();
	}
}
