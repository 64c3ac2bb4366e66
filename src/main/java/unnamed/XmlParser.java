package unnamed;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A parsed ad as the end card reads it. getElements() maps "video" to a Video and "endcard" to an
 * EndCard; "endcard" is absent when the ad has none. Values are filled in by the subclass that
 * parses the ad.
 */
public abstract class XmlParser {
    final HashMap<String, Object> elements = new HashMap<String, Object>();
    String title;
    String text;

    public HashMap<String, Object> getElements() {
        return elements;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /**
     * The companion shown after the video. getContent() is the page URL or the markup, as the
     * settings' content type says.
     */
    public static class EndCard {
        String url;
        String content;
        String imageUrl;
        String clickUrl;
        String altText;
        final Set<String> clickBeacons = new LinkedHashSet<String>();
        final Set<String> impressions = new LinkedHashSet<String>();

        public String getUrl() {
            return url;
        }

        public String getContent() {
            return content;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getAltText() {
            return altText;
        }

        public Set<String> getClickBeacons() {
            return clickBeacons;
        }

        public Set<String> getImpressions() {
            return impressions;
        }
    }

    public static class Video {
        VideoSettings settings;

        public VideoSettings getSettings() {
            return settings;
        }
    }

    /**
     * Settings the ad format has no element for. Each one keeps its default (0, false or null)
     * when the ad leaves it out.
     */
    public static class VideoSettings {
        int endcardType;
        int contentType;
        boolean sdkRedirect;
        String redirectApiUrl;
        boolean iconClick;
        long closeDelay;
        String imageUrl;
        String iconUrl;
        String eventUrl;
        boolean bigPicture;
        boolean iconEnabled;

        /**
         * 1 loads the end card's URL as a page.
         */
        public int getEndcardType() {
            return endcardType;
        }

        /**
         * 0 when the end card content is a URL, 1 when it is markup.
         */
        public int getContentType() {
            return contentType;
        }

        public boolean isSdkRedirect() {
            return sdkRedirect;
        }

        public String getRedirectApiUrl() {
            return redirectApiUrl;
        }

        public boolean isIconClick() {
            return iconClick;
        }

        public long getCloseDelay() {
            return closeDelay;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        /**
         * URL-encoded "k=v&k2=v2" merged into the event record.
         */
        public String getEventUrl() {
            return eventUrl;
        }

        public boolean isBigPicture() {
            return bigPicture;
        }

        public boolean isIconEnabled() {
            return iconEnabled;
        }
    }
}
