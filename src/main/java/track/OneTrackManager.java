package track;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

public final class OneTrackManager {

    private static final OneTrackManager instance = new OneTrackManager();

    public OneTrack oneTrack;

    public final Configuration configuration = new Configuration.Builder().setAppId("YOUR_ONETRACK_APP_ID")
            .setChannel("com.xiaomi.evreza").setMode(OneTrack.Mode.SDK).setUseCustomPrivacyPolicy(false).build();

    public static OneTrackManager getInstance() {
        return instance;
    }
}
