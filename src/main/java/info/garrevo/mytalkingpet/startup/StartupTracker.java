package info.garrevo.mytalkingpet.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Counts app launches and detects a version change since the last recorded launch, both stored in
 * shared preferences. Both are read once here, so every check sees the state from before
 * recordStartup.
 */
public class StartupTracker
{
	private Context context;
	private long tickCount = 0;
	private int appVersionCode;
	private boolean versionChanged = false;

	public StartupTracker(Context context)
	{
		this.context = context;
		this.tickCount = loadTickCount();
		this.appVersionCode = loadAppVersionCode();

		// A first run reads a stored version of 0, so it counts as a change unless the version
		// lookup also returned 0.
		if (appVersionCode != loadLastRunVersion())
			versionChanged = true;
	}

	//execute the given step and return its result
	public boolean check(StartupStep step)
	{
		return step.execute();
	}

	//utility, runs given step when the tick count modulo tickMod equals offset
	public boolean checkTickOffset(int tickMod, int offset, StartupStep step)
	{
		//run every 'tickMod' times
		if (tickCount % tickMod == offset)
			return check(step);
		// Skipped steps report success so chained checks carry on. A tickMod of 0 throws
		// ArithmeticException, and an offset outside 0..tickMod-1 never runs. For example, tickMod
		// 5 and offset 2 run on ticks 2, 7 and 12.
		return true;
	}

	//utility, runs step every nth time
	public boolean checkEveryNthTick(int nth, StartupStep step)
	{
		return checkTickOffset(nth, 0, step);
	}

	//runs given step if app verison has changed
	public boolean checkIfVersionChanged(StartupStep step)
	{
		if (versionChanged)
			return check(step);
		return true;
	}

	//increments the tick count and stores the current app version
	public void recordStartup()
	{
		// Only the stored values change. This instance keeps its old tickCount and versionChanged.
		incrementTickCount();
		saveAppVersion();
	}

	//private helpers
	private long loadTickCount()
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getLong("key_startup_tick_num", 0);
	}

	private void incrementTickCount()
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		long t = prefs.getLong("key_startup_tick_num", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("key_startup_tick_num", t + 1);
		editor.commit();
	}

	private int loadLastRunVersion()
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getInt("key_startup_last_run_app_version", 0);
	}

	private int loadAppVersionCode()
	{
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// On lookup failure this is 0, the same as the default for a missing last-run version.
		return 0;
	}

	private void saveAppVersion()
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("key_startup_last_run_app_version", appVersionCode);
		editor.commit();
	}
}
