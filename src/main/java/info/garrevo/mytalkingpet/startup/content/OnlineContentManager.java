package info.garrevo.mytalkingpet.startup.content;

import android.content.Context;

import com.google.gson.Gson;

import info.garrevo.mytalkingpet.permissions.PermissionStates;
import info.garrevo.mytalkingpet.shared.DisabledLog;
import info.garrevo.mytalkingpet.shared.DownloadTaskFactory;
import info.garrevo.mytalkingpet.shared.DownloadTaskFactory.DownloadParams;
import info.garrevo.mytalkingpet.shared.ObjectStore;
import info.garrevo.mytalkingpet.shared.task.ParallelTaskGroup;
import info.garrevo.mytalkingpet.shared.task.Task;
import info.garrevo.mytalkingpet.shared.task.TaskList;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds a task that fetches the campaign list, picks the campaign for this device's country and
 * app name, downloads changed images and stores the resulting Skin.
 */
public class OnlineContentManager
{
	// the campaign list's address; a run or test may point it elsewhere with -Dmtp.content.url
	public static String contentInfoUrl = System.getProperty("mtp.content.url", "https://content.example/campaigns");

	public static Task<Void, Void> makeSkinUpdateTask(final Context ctx)
	{
		TaskList<Void, Void> updateTask = new TaskList<Void, Void>("content_update");

		//pick the app name used by the content api
		String appStoreName = "paid";
		String apiAppName = "android_pro";
		if(appStoreName.equals("free"))
		{
			if(PermissionStates.buildStatus(ctx).isFree())
				apiAppName = "android_free";
		}

		// Copied to a final local so the anonymous task can read it.
		final String appName = apiAppName;

		//download content info from server
		updateTask.addTask(DownloadTaskFactory.makeStringDownloadTask("content_info_download", contentInfoUrl).onWorkerThread());

		//parse result and download images
		updateTask.addTask(new Task<String, Void>("content_download")
		{
			private ParallelTaskGroup<Void, Void> parallelDownloadTask;

			@Override
			protected void enter(String jsonString)
			{
				DisabledLog.log("OnlineContentManager", "enter content_download");
				DisabledLog.log("OnlineContentManager", jsonString);

				//decode json into pojo
				Campaign[] campaignList = new Gson().fromJson(jsonString, Campaign[].class);
				// an empty response holds no campaign
				if(campaignList == null)
					campaignList = new Campaign[0];

				//find the correct campaign
				Campaign theCampaign = null;
				String countryCode = ctx.getResources().getConfiguration().locale.getCountry();
				// A null or empty country list matches every country. Otherwise it is a substring
				// check on the country code. After a match, continue search moves on to the next
				// campaign, so the last matching campaign in the list wins.
				search:
				for(Campaign c : campaignList)
				{
					if(c.getCountries() == null || c.getCountries().equals("") || c.getCountries().contains(countryCode))
					{
						if(c.getApps() != null)
						{
							//check if this campaign includes this app
							for(App app : c.getApps())
							{
								if(app.getTitle().equals(appName))
								{
									theCampaign = c;
									continue search;
								}
							}
						}
					}
				}

				if(theCampaign != null)
				{
					DisabledLog.log("OnlineContentManager", "selected campaign");

					//download images from the campaign
					final ArrayList<Task> downloadTasks = new ArrayList<Task>();

					// newSkin starts empty, so an image the campaign lacks is dropped from the
					// saved skin.
					final Skin currentSkin = getCurrentSkin(ctx);
					final Skin newSkin = new Skin();

					//background
					{
						ContentImage ci = theCampaign.getBackgroundImage();
						if(ci != null)
						{
							DownloadParams params = new DownloadParams();
							params.url = ci.getUrl();
							// The new metadata is kept even when no download is needed, so an
							// unchanged file stays referenced under the same name.
							newSkin.mBackground = ci;

							//check if we need to update this
							if(doesImageNeedUpdating(currentSkin.mBackground, newSkin.mBackground))
							{
								// This is null when the image name resolves outside backend_data.
								params.destination = newSkin.getBackground(ctx);
								downloadTasks.add(DownloadTaskFactory.makeFileDownloadTask("background_image_download", params));
							}
							else
							{
								DisabledLog.log("OnlineContentManager", "no need to redownload background image");
							}
						}
					}

					//banner
					{
						ContentImage ci = theCampaign.getBannerImage();
						if(ci != null)
						{
							DownloadParams params = new DownloadParams();
							params.url = ci.getUrl();
							newSkin.mBanner = ci;

							//check if we need to update this
							if(doesImageNeedUpdating(currentSkin.mBanner, newSkin.mBanner))
							{
								params.destination = newSkin.getBanner(ctx);
								downloadTasks.add(DownloadTaskFactory.makeFileDownloadTask("banner_image_download", params));
							}
							else
							{
								DisabledLog.log("OnlineContentManager", "no need to redownload banner image");
							}
						}
					}

					//splash
					{
						ContentImage ci = theCampaign.getSplashImage();
						if(ci != null)
						{
							DownloadParams params = new DownloadParams();
							params.url = ci.getUrl();
							newSkin.mSplash = ci;

							//check if we need to update this
							if(doesImageNeedUpdating(currentSkin.mSplash, newSkin.mSplash))
							{
								params.destination = newSkin.getSplash(ctx);
								downloadTasks.add(DownloadTaskFactory.makeFileDownloadTask("splash_image_download", params));
							}
							else
							{
								DisabledLog.log("OnlineContentManager", "no need to redownload banner image");
							}
						}
					}

					//campaign
					if(theCampaign.getUrl() != null)
					{
						newSkin.mCampaignURL = theCampaign.getUrl();
					}
					if(theCampaign.getTrackingKey() != null)
					{
						newSkin.mCampaignTrackingKey = theCampaign.getTrackingKey();
					}

					//download the images in parallel
					parallelDownloadTask = new ParallelTaskGroup<Void, Void>("parallel_download");
					for(Task t : downloadTasks)
					{
						//add to the parallel task
						parallelDownloadTask.addTask(t.onWorkerThread());
					}

					//when downloads are complete, save the content info
					parallelDownloadTask.addOnExitListener(new Task.ExitListener<Void, Map<String, Void>>()
					{
						@Override
						public void onExitSuccessfully(Task<Void, Map<String, Void>> prevTask, Map<String, Void> outputData)
						{
							//save new info to preferences

							DisabledLog.log("OnlineContentManager", "download successful");

							// The skin is saved only after every download succeeds. On error the
							// previous skin stays stored.
							saveSkinAsCurrent(ctx, newSkin);

							//done
							exitSuccessfully(null);
						}

						@Override
						public void onExitWithError(Task<Void, Map<String, Void>> prevTask, String errorMessage)
						{
							DisabledLog.log("OnlineContentManager", "download failed");
							exitWithError("error updating skin");
						}
					});

					//only download a few at a time
					parallelDownloadTask.setMaxConcurrency(3);
					parallelDownloadTask.go(null);
				}
				else
				{
					//no campaign for this user/app, reset to empty
					saveSkinAsCurrent(ctx, new Skin());

					//done
					exitSuccessfully(null);
				}
			}

			@Override
			protected void interrupted()
			{
				// An error is reported only once the parallel downloads have started.
				if(parallelDownloadTask != null)
				{
					parallelDownloadTask.interrupt();
					exitWithError("interrupted");
				}
			}
		});

		return updateTask;
	}

	public static Skin getCurrentSkin(Context ctx)
	{
		return ObjectStore.load(ctx, "key_content_info", Skin.class, new Skin());
	}

	private static void saveSkinAsCurrent(Context ctx, Skin skin)
	{
		ObjectStore.save(ctx, "key_content_info", skin);
	}

	/**
	 * Returns true when there is no old image, or when any non-null field of the new image differs
	 * from the old one. Null fields on the new image are ignored. For example, the same name and
	 * id with a different hash returns true. newImage must be non-null.
	 */
	private static boolean doesImageNeedUpdating(ContentImage oldImage, ContentImage newImage)
	{
		boolean update = false;

		//check all values to see if we need to update and redownload the image
		if(oldImage == null)
		{
			update = true;
		}
		else
		{
			if(newImage.getName() != null)
				update = !newImage.getName().equals(oldImage.getName())? true : update;

			if(newImage.getId() != null)
				update = update || !newImage.getId().equals(oldImage.getId())? true : update;

			if(newImage.getSize() != null)
				update = update || !newImage.getSize().equals(oldImage.getSize())? true : update;

			if(newImage.getHash() != null)
				update = update || !newImage.getHash().equals(oldImage.getHash())? true : update;
		}

		return update;
	}
}
