/*
 * Holds the campaign's three image descriptors plus its link and tracking key, serialized as JSON
 * under the @SerializedName keys. It also maps each image to a file named after the image inside
 * the backend_data directory. Each image getter returns null when that image is absent or its file
 * would not lie inside that directory.
 */
package info.garrevo.mytalkingpet.startup.content;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import info.garrevo.mytalkingpet.shared.ImageUtils;

import java.io.File;
import java.io.IOException;

//POJO holding the downloaded campaign content
public class Skin
{
	@Expose
	@SerializedName("background")
	ContentImage mBackground = null;

	@Expose
	@SerializedName("splash")
	ContentImage mSplash = null;

	@Expose
	@SerializedName("banner")
	ContentImage mBanner = null;

	@Expose
	@SerializedName("banner_url")
	String mCampaignURL = null;

	@Expose
	@SerializedName("banner_tracking_key")
	String mCampaignTrackingKey = null;

	public File getBackground(Context ctx)
	{
		return mBackground != null? getContentFile(ctx, mBackground) : null;
	}

	public File getBanner(Context ctx)
	{
		return mBanner != null? getContentFile(ctx, mBanner) : null;
	}

	public File getSplash(Context ctx)
	{
		return mSplash != null? getContentFile(ctx, mSplash) : null;
	}

	private static File getContentFile(Context ctx, ContentImage image)
	{
		File base = ImageUtils.getFile(ctx, "backend_data");
		File file = ImageUtils.getFile(ctx, "backend_data" + File.separator + image.getName());
		try
		{
			// Canonical paths resolve ".." and links, and the appended separator rules out both
			// the base itself and a sibling such as backend_data2. A name like "../x.png"
			// therefore gives null.
			if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
				return null;
		}
		catch (IOException e)
		{
			// If the path cannot be resolved, callers get null, just as for an absent image.
			return null;
		}
		return file;
	}

	public String getCampaignURL()
	{
		return mCampaignURL;
	}
	public String getCampaignTrackingKey()
	{
		return mCampaignTrackingKey;
	}
}
