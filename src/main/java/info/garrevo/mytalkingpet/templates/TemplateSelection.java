package info.garrevo.mytalkingpet.templates;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Sorts ascending by order. Comparing with anything other than a TemplateSelection throws
 * ClassCastException.
 */
public class TemplateSelection implements Comparable {
    public enum TemplateSelectionType {
        UNDEFINED,
        NEW_PHOTO,
        USER_TEMPLATE,
        PROVIDED_TEMPLATE
    }

    public TemplateSelectionType type = TemplateSelectionType.UNDEFINED;
    public String name;
    public JSONObject metadata;
    public Uri imageUri;
    private int order = 0;

    @Override
    public int compareTo(Object obj) {
        return compareOrder((TemplateSelection)obj);
    }

    public TemplateSelection(String name) {
        this.name = name;
    }

    public static TemplateSelection createNewPhoto() {
        TemplateSelection result = new TemplateSelection("new_photo");
        result.setNewPhoto();
        return result;
    }

    /**
     * Only provided templates get an order. New-photo and user selections keep 0 and sort with
     * provided templates of order 0.
     */
    public static TemplateSelection createUserTemplate(JSONObject metadata, Uri imageUri) {
        TemplateSelection result = new TemplateSelection("user");
        result.setUserTemplate(metadata, imageUri);
        return result;
    }

    public static TemplateSelection createProvidedTemplate(JSONObject metadata, Uri imageUri, int order, String name) {
        TemplateSelection result = new TemplateSelection(name);
        result.setProvidedTemplate(metadata, imageUri);
        result.setOrder(order);
        return result;
    }

    /**
     * Clears metadata and imageUri so a new photo carries nothing over from an earlier template.
     */
    public void setNewPhoto() {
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

    public void setOrder(int order) {
        this.order = order;
    }

    public int compareOrder(TemplateSelection other) {
        // The difference is only correct while the two orders are less than the int range apart.
        return order - other.order;
    }
}
