package aca.libs;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Date;

/**
 * Version name and install date of the running application, for the log headers. Never null and
 * never logs: Sys.addLog reads it.
 */
public class AfvVersionInformation {

	public static VersionInformationModel createModel(Context context) {
		return new VersionInformationModel(context);
	}

	public static class VersionInformationModel {
		public final String numVersaoApp;
		public final Date dataVersaoApp;

		private VersionInformationModel(Context context) {
			String versionName = "";
			Date date = new Date(0);
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = (info.versionName != null) ? info.versionName : "";
				date = new Date(info.lastUpdateTime);
			} catch (Exception e) {
				// Left blank: the header is still written.
			}
			numVersaoApp = versionName;
			dataVersaoApp = date;
		}
	}
}
