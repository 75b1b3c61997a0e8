package info.garrevo.mytalkingpet.startup.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//POJO of one image in the campaign list
public class ContentImage
{
	@Expose
	@SerializedName("name")
	String mName = null;

	@Expose
	@SerializedName("id")
	String mId = null;

	@Expose
	@SerializedName("size")
	Long mSize = null;

	@Expose
	@SerializedName("hash")
	String mHash = null;

	@Expose
	@SerializedName("url")
	String mUrl = null;

	public String getName()
	{
		return mName;
	}

	public String getId()
	{
		return mId;
	}

	public Long getSize()
	{
		return mSize;
	}

	public String getHash()
	{
		return mHash;
	}

	public String getUrl()
	{
		return mUrl;
	}
}
