package info.garrevo.mytalkingpet.startup.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//POJO of one campaign in the campaign list
public class Campaign
{
	@Expose
	@SerializedName("countries")
	String mCountries = null;

	@Expose
	@SerializedName("apps")
	List<App> mApps = null;

	@Expose
	@SerializedName("background")
	ContentImage mBackgroundImage = null;

	@Expose
	@SerializedName("banner")
	ContentImage mBannerImage = null;

	@Expose
	@SerializedName("splash")
	ContentImage mSplashImage = null;

	@Expose
	@SerializedName("url")
	String mUrl = null;

	@Expose
	@SerializedName("tracking_key")
	String mTrackingKey = null;

	// country codes, e.g. "GB,US"; null or empty for every country
	public String getCountries()
	{
		return mCountries;
	}

	public List<App> getApps()
	{
		return mApps;
	}

	public ContentImage getBackgroundImage()
	{
		return mBackgroundImage;
	}

	public ContentImage getBannerImage()
	{
		return mBannerImage;
	}

	public ContentImage getSplashImage()
	{
		return mSplashImage;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public String getTrackingKey()
	{
		return mTrackingKey;
	}
}
