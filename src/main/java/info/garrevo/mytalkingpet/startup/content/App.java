package info.garrevo.mytalkingpet.startup.content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//POJO of an app a campaign runs in
public class App
{
	@Expose
	@SerializedName("title")
	String mTitle = null;

	public String getTitle()
	{
		return mTitle;
	}
}
