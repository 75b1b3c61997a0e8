package info.garrevo.mytalkingpet.shared;

import android.content.Context;
import android.os.Bundle;

public class UsageStatsStore {

    private static final String KEY = "key_usage_stats";

    public static UsageStats load(Context context) {
        return ObjectStore.load(context, KEY, UsageStats.class, new UsageStats());
    }

    public static void save(Context context, UsageStats stats) {
        ObjectStore.save(context, KEY, stats);
    }

    /**
     * The stored stats as analytics user properties. Unset values are left out.
     */
    public static Bundle toBundle(Context context) {
        UsageStats stats = load(context);
        Bundle bundle = new Bundle();
        if (stats.pro != null) {
            bundle.putString("pro", stats.pro.toString());
        }
        if (stats.subscriptionType != null) {
            bundle.putString("subscription_type", stats.subscriptionType);
        }
        if (stats.accountType != null) {
            bundle.putString("account_type", stats.accountType);
        }
        bundle.putInt("user_template_count", stats.userTemplateCount);
        bundle.putInt("user_templates_opened", stats.userTemplatesOpened);
        bundle.putInt("bundled_templates_opened", stats.bundledTemplatesOpened);
        bundle.putInt("recording_count", stats.recordingCount);
        bundle.putInt("saved_count", stats.savedCount);
        bundle.putInt("export_count", stats.exportCount);
        return bundle;
    }
}
