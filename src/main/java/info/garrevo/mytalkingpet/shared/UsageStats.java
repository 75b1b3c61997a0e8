package info.garrevo.mytalkingpet.shared;

/**
 * Counts and account details sent as analytics user properties.
 */
public class UsageStats {
    public Boolean pro;
    public String subscriptionType;
    public String accountType;
    public int userTemplateCount;
    public int userTemplatesOpened;
    public int bundledTemplatesOpened;
    public int recordingCount;
    public int savedCount;
    public int exportCount;
}
