/*
 * Describes one entry a user can pick as a template: a new photo, a user template or a provided
 * template, the latter two carrying JSON metadata and an image URI. The static factories set the
 * kind, and the setters switch an existing item between kinds. Provided templates get a sort order
 * while the others keep 0. The locked flag is stored without any effect inside this class.
 */
package info.garrevo.mytalkingpet.templates;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Sorts ascending by order. Comparing with anything other than a TemplateItem throws
 * ClassCastException.
 */
public class TemplateItem implements Comparable {
    public enum TemplateSelectionType {
        UNDEFINED,
        NEW_PHOTO,
        USER_TEMPLATE,
        PROVIDED_TEMPLATE
    }

    /**
     * Stays UNDEFINED for items made with the public constructor until one of the setters runs.
     */
    public TemplateSelectionType type = TemplateSelectionType.UNDEFINED;
    public String name;
    public JSONObject metadata;
    public Uri imageUri;
    private int order = 0;
    private boolean locked = false;

    @Override
    public int compareTo(Object obj) {
        return compareOrder((TemplateItem)obj);
    }

    public TemplateItem(String name) {
        this.name = name;
    }

    /**
     * Named "new_photo", with no metadata and no image.
     */
    public static TemplateItem createNewPhoto() {
        TemplateItem result = new TemplateItem("new_photo");
        result.setNewPhoto();
        return result;
    }

    public static TemplateItem createUserTemplate(JSONObject metadata, Uri imageUri) {
        // order stays 0, so user templates sort alongside any other items with order 0.
        TemplateItem result = new TemplateItem("user");
        result.setUserTemplate(metadata, imageUri);
        return result;
    }

    public static TemplateItem createProvidedTemplate(JSONObject metadata, Uri imageUri, int order, String name) {
        TemplateItem result = new TemplateItem(name);
        result.setProvidedTemplate(metadata, imageUri);
        result.setOrder(order);
        return result;
    }

    public void setNewPhoto() {
        // Clears the metadata and image so a new-photo item never carries template data.
        type = TemplateSelectionType.NEW_PHOTO;
        metadata = null;
        imageUri = null;
    }

    public void setProvidedTemplate(JSONObject metadata, Uri imageUri) {
        type = TemplateSelectionType.PROVIDED_TEMPLATE;
        this.metadata = metadata;
        this.imageUri = imageUri;
    }

    public void setUserTemplate(JSONObject metadata, Uri imageUri) {
        type = TemplateSelectionType.USER_TEMPLATE;
        this.metadata = metadata;
        this.imageUri = imageUri;
    }

    public boolean isNewPhoto() {
        return type == TemplateSelectionType.NEW_PHOTO;
    }

    public boolean isUserTemplate() {
        return type == TemplateSelectionType.USER_TEMPLATE;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Subtracts the orders: order 3 against 5 gives -2, so the first sorts before the second, and
     * equal orders give 0.
     */
    public int compareOrder(TemplateItem other) {
        return order - other.order;
    }
}
