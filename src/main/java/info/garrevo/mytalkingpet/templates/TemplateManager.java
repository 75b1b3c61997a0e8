package info.garrevo.mytalkingpet.templates;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import info.garrevo.mytalkingpet.permissions.PermissionStates;
import info.garrevo.mytalkingpet.shared.ImageUtils;
import info.garrevo.mytalkingpet.shared.UsageStats;
import info.garrevo.mytalkingpet.shared.UsageStatsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and stores the default and user templates.
 */
public class TemplateManager {

    private Context context;

    /**
     * Construct a new templates manager to load templates relative to context
     * @param context a context for loading the asset
     */
    public TemplateManager(Context context) {
        this.context = context;
    }

    /**
     * Copy default templates in assets into internal storage
     */
    public boolean copyDefaultAssets() {

        // try and load the templates.json
        String filePath = "default_templates" +
                File.separator + "templates.json";

        // Returns false without copying when the asset folder has no templates.json.
        if (! ImageUtils.assetExists(context, filePath)) {
            return false;
        }

        return ImageUtils.copyAssets(context, context.getAssets(), "default_templates",
                "default_templates");
    }

    /**
     * Load up template objects for default templates and user templates. These are paired JSON "face
     * points" and Uri to an image in internal storage.
     * @return the new photo button, followed by the user templates and the default templates
     */
    public ArrayList<TemplateItem> loadTemplates() {

        // a place to store all this
        ArrayList<TemplateItem> templates = new ArrayList<>(100);

        // special case: seed "new photo" button into the collection always first
        TemplateItem newPhoto = TemplateItem.createNewPhoto();
        // Index 0 is always the new photo button. The activity relies on this when it checks
        // whether more than one item is present.
        templates.add(newPhoto);

        // first populate with user templates...
        try {
            // preallocate 'n' number of user templates
            ArrayList<TemplateItem> userTemplates = new ArrayList<>(100);

            // scan user's library for images with metadata
            JSONArray jsonArray = readUserTemplates();

            // there are no priorities for user templates
            try {
                // A bad entry ends the loop, but entries parsed before it are kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);

                    // build a uri to the user template
                    String imageName = obj.getString("image");
                    Uri uri = Uri.fromFile(new File(context.getFilesDir(),
                            "user_templates" + File.separator + imageName));

                    TemplateItem item = TemplateItem.createUserTemplate(obj, uri);
                    userTemplates.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // put the users templates first, after the 'new photo' button
            templates.addAll(userTemplates);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the default templates
        ArrayList<TemplateItem> defaultTemplates = new ArrayList<>(100);

        // determine if camera access is disabled...
        boolean cameraDisabled = PermissionStates.buildStatus(context).cameraStatus.equals("DISABLED");

        JSONArray jsonArray = readDefaultTemplates();

        // populate a list of 'n' number of Uri to the images
        try {
            // As above, a malformed entry drops it and every entry after it.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                // build a uri to the default template
                String imageName = obj.getString("image");
                Uri uri = Uri.fromFile(new File(
                        context.getFilesDir(), "default_templates" + File.separator + imageName));

                // templates have priority
                int priority;
                if (obj.has("priority")) {
                    priority = obj.getInt("priority");
                } else {
                    // Templates without a priority sort as priority 0.
                    priority = 0;
                }

                // build a template item and add to collection
                TemplateItem item = TemplateItem.createProvidedTemplate(obj, uri, priority, imageName);

                // if camera access is disabled, then lock the templates after the first ones
                if (cameraDisabled && i > 10) {
                    item.setLocked(true);
                }

                defaultTemplates.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // now shuffle the defaults and sort by priority
        Collections.shuffle(defaultTemplates);
        // Collections.sort is stable, so shuffling first randomizes the order among templates with
        // equal priority. The reversed natural ordering of TemplateItem decides the final order.
        Collections.sort(defaultTemplates, Collections.reverseOrder());

        // append to target collection
        templates.addAll(defaultTemplates);

        return templates;
    }

    /**
     * Get/create dir in apps directory
     */
    public File getUserTemplatesDir() {
        // is there a user saved templates directory?
        File userTemplatesDir = new File(context.getFilesDir(), "user_templates");

        if (! userTemplatesDir.exists()) {
            // Creates the folder on first use, so callers can list or write into it.
            userTemplatesDir.mkdirs();
        }

        return userTemplatesDir;
    }

    /**
     * Add a user template to storage
     */
    public void addUserTemplate(JSONObject obj, Uri uri) {

        // extract the image name from the Uri
        String imageName = uri.getLastPathSegment();

        // read existing file and duplicate into new file, but filter so
        // no more than 11 entries
        JSONArray jsonOriginal = readUserTemplates();
        JSONArray jsonArray = new JSONArray();

        // for the new one, map the image name
        JSONObject newObj = null;
        // Works on a copy parsed from text, so the caller's object never gets the "image" key.
        try {
            newObj = new JSONObject(obj.toString());
            newObj.put("image", imageName);
        } catch (JSONException e) {
        }

        // The newest entry always goes first, which is why user templates appear newest first
        // after the new photo button.
        jsonArray.put(newObj);

        // Copy the old, except the old with the same file key
        try {
            for (int i = 0; i < jsonOriginal.length(); i++) {
                JSONObject entry = jsonOriginal.getJSONObject(i);
                // An entry with the same image name is replaced, not duplicated.
                if (! entry.getString("image").equals(imageName)) {
                    jsonArray.put(entry);
                }

                // only allow 11
                if (jsonArray.length() >= 11) {
                    break;
                }
            }
        } catch (Exception e) {
        }

        // save the file
        saveUserTemplates(jsonArray);

        // Increase version
        bumpVersion();

        // store the user template count in the usage stats
        saveUserCount(jsonArray.length());
    }

    /**
     * Delete a user template from the stored list
     */
    public void removeUserTemplate(Uri uri) {

        // extract the image name from the Uri
        String imageName = uri.getLastPathSegment();

        // read existing file and duplicate into new file
        JSONArray jsonOriginal = readUserTemplates();
        JSONArray jsonArray = new JSONArray();

        // copy the old, except the old with the same file key
        try {
            for (int i = 0; i < jsonOriginal.length(); i++) {
                JSONObject entry = jsonOriginal.getJSONObject(i);
                // Removes every entry with this image name. The image file stays on disk until
                // deleteOrphanImages runs.
                if (! entry.getString("image").equals(imageName)) {
                    jsonArray.put(entry);
                }
            }
        } catch (Exception e) {
        }

        // save the file
        saveUserTemplates(jsonArray);

        // Increase version
        bumpVersion();

        // store the user template count in the usage stats
        saveUserCount(jsonArray.length());
    }

    /**
     * Delete user template images that are no longer listed
     */
    public void deleteOrphanImages() {

        JSONArray array = readUserTemplates();
        ArrayList<String> images = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); i++) {
                images.add(array.getJSONObject(i).getString("image"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // scan dir of user images, if not in list, delete it
        File dir = getUserTemplatesDir();
        String[] children = dir.list();
        for (String child : children) {

            // only for jpg, and if not on the list, then delete it
            if (child.endsWith(".jpg") && ! images.contains(child)) {
                File file = new File(dir, child);
                file.delete();
            }
        }
    }

    /**
     * Return the version number of the user templates
     */
    public long getVersion() {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults to 0 before any add or remove has bumped it.
        return sp.getLong("user_templates_version", 0);
    }


    /**
     * Update the usage stats object with the photo count
     * @param size the number of user templates
     */
    private void saveUserCount(int size) {
        UsageStats usageStats = UsageStatsStore.load(context);
        usageStats.userTemplateCount = size;
        UsageStatsStore.save(context, usageStats);
    }

    /**
     * Increase the version number of the user templates
     */
    private void bumpVersion() {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long version = sp.getLong("user_templates_version", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("user_templates_version", version + 1);
        // commit writes synchronously, so a getVersion call right after sees the new value.
        ed.commit();
    }

    private JSONArray readDefaultTemplates() {
        String filePath = "default_templates" +
                File.separator + "templates.json";

        try {

            // Reads the copy in internal storage, not the asset. Until copyDefaultAssets has run,
            // this yields no default templates.
            if (ImageUtils.fileExists(context, filePath)) {
                String jsonString = ImageUtils.readStoredFile(context, filePath);
                return new JSONArray(jsonString);
            } else {
                return new JSONArray();
            }
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private JSONArray readUserTemplates() {
        File file = userTemplatesFile();

        try {
            // A missing, unreadable or invalid file all yield an empty array. The next save then
            // overwrites that file.
            if (file.exists()) {
                String contents = ImageUtils.readFile(file);
                return new JSONArray(contents);
            } else {
                return new JSONArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONArray();
    }

    private void saveUserTemplates(JSONArray array) {
        File file = userTemplatesFile();
        try {
            ImageUtils.writeFile(array.toString(), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File userTemplatesFile() {
        // The list of user templates is kept next to their images.
        return new File(getUserTemplatesDir(), "templates.json");
    }
}
