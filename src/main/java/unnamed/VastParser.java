package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses an inline VAST 2/3 answer. The Linear creative becomes the "video" Creative and the first
 * Companion the "endcard" EndCard; the settings VAST has no element for come from the children of
 * one Extension element, by name:
 * ClickUrl, ImageUrl, IconUrl, BigPicture, Icon, EndTime, CloseTime, EventUrl, EndcardType,
 * ContentType, SdkRedirect, RedirectApiUrl, IconClick, CloseDelay, Mode ("2d" or "3d") and
 * KeepVideo. Booleans are "1" or "true"; an absent setting keeps its default.
 */
public class VastParser extends XmlParser {
    private final List<HashMap<String, String>> impressions = new ArrayList<HashMap<String, String>>();
    private String mediaFileUrl;
    private boolean vpaid;
    private boolean is3d;

    /**
     * Throws when the text is not well-formed XML, has no MediaFile, or a numeric setting is not a
     * number.
     */
    public VastParser(String xml) throws Exception {
        Creative creative = new Creative();
        AdParams settings = new AdParams();
        creative.settings = settings;
        elements.put("video", creative);
        EndCard endCard = null;
        HashMap<String, String> extension = new HashMap<String, String>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        boolean inLinear = false;
        boolean inCompanion = false;
        boolean inExtension = false;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (inExtension) {
                    extension.put(name, parser.nextText().trim());
                } else if (name.equals("AdTitle")) {
                    title = parser.nextText().trim();
                } else if (name.equals("Description")) {
                    text = parser.nextText().trim();
                } else if (name.equals("Impression")) {
                    HashMap<String, String> impression = new HashMap<String, String>();
                    impression.put("Impression", parser.nextText().trim());
                    impressions.add(impression);
                } else if (name.equals("Linear")) {
                    inLinear = true;
                    creative.skipTime = parser.getAttributeValue(null, "skipoffset");
                    creative.skippable = creative.skipTime != null && !creative.skipTime.isEmpty();
                } else if (name.equals("Companion")) {
                    // Only the first companion is kept as the end card.
                    if (endCard == null) {
                        endCard = new EndCard();
                        inCompanion = true;
                    }
                } else if (name.equals("Extension")) {
                    inExtension = true;
                } else if (name.equals("Tracking")) {
                    String event = parser.getAttributeValue(null, "event");
                    String url = parser.nextText().trim();
                    if (inLinear && event != null) {
                        Set<String> urls = creative.trackingEvents.get(event);
                        if (urls == null) {
                            urls = new LinkedHashSet<String>();
                            creative.trackingEvents.put(event, urls);
                        }
                        urls.add(url);
                    } else if (inCompanion && "creativeView".equals(event)) {
                        endCard.impressions.add(url);
                    }
                } else if (inLinear && name.equals("ClickThrough")) {
                    String url = parser.nextText().trim();
                    if (creative.clickThroughUrl == null) {
                        creative.clickThroughUrl = url;
                    }
                } else if (inLinear && (name.equals("ClickTracking") || name.equals("CustomClick"))) {
                    HashMap<String, String> click = new HashMap<String, String>();
                    click.put(name, parser.nextText().trim());
                    if (name.equals("ClickTracking")) {
                        creative.clickTrackings.add(click);
                    } else {
                        creative.customClicks.add(click);
                    }
                } else if (inLinear && name.equals("MediaFile")) {
                    String apiFramework = parser.getAttributeValue(null, "apiFramework");
                    String url = parser.nextText().trim();
                    if (mediaFileUrl == null) {
                        mediaFileUrl = url;
                        vpaid = "VPAID".equalsIgnoreCase(apiFramework);
                    }
                } else if (inCompanion) {
                    if (name.equals("StaticResource")) {
                        endCard.imageUrl = parser.nextText().trim();
                    } else if (name.equals("IFrameResource")) {
                        endCard.url = parser.nextText().trim();
                    } else if (name.equals("HTMLResource")) {
                        endCard.htmlResource = parser.nextText().trim();
                    } else if (name.equals("CompanionClickThrough")) {
                        endCard.clickUrl = parser.nextText().trim();
                    } else if (name.equals("CompanionClickTracking")) {
                        endCard.clickBeacons.add(parser.nextText().trim());
                    } else if (name.equals("AltText")) {
                        endCard.altText = parser.nextText().trim();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if (name.equals("Linear")) {
                    inLinear = false;
                } else if (name.equals("Companion")) {
                    inCompanion = false;
                } else if (name.equals("Extension")) {
                    inExtension = false;
                }
            }
            eventType = parser.next();
        }
        if (mediaFileUrl == null || mediaFileUrl.isEmpty()) {
            throw new Exception("No MediaFile in VAST");
        }

        settings.clickUrl = extension.get("ClickUrl");
        settings.imageUrl = extension.get("ImageUrl");
        settings.iconUrl = extension.get("IconUrl");
        settings.bigPicture = flag(extension.get("BigPicture"));
        settings.iconEnabled = flag(extension.get("Icon"));
        settings.endTime = (int) number(extension.get("EndTime"));
        settings.closeTime = (int) number(extension.get("CloseTime"));
        settings.eventUrl = extension.get("EventUrl");
        settings.endcardType = (int) number(extension.get("EndcardType"));
        settings.contentType = (int) number(extension.get("ContentType"));
        settings.sdkRedirect = flag(extension.get("SdkRedirect"));
        settings.redirectApiUrl = extension.get("RedirectApiUrl");
        settings.iconClick = flag(extension.get("IconClick"));
        settings.closeDelay = number(extension.get("CloseDelay"));
        is3d = "3d".equalsIgnoreCase(extension.get("Mode"));
        creative.keepVideo = flag(extension.get("KeepVideo"));

        if (endCard != null) {
            endCard.content = settings.contentType == 1 ? endCard.htmlResource : endCard.url;
            elements.put("endcard", endCard);
        }
    }

    private static boolean flag(String value) {
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    private static long number(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value);
    }

    /**
     * The same map as getElements().
     */
    public HashMap<String, Object> getCreatives() {
        return getElements();
    }

    /**
     * One map per Impression element, its URL under "Impression".
     */
    public List<HashMap<String, String>> getImpressions() {
        return impressions;
    }

    String getMediaFileUrl() {
        return mediaFileUrl;
    }

    /**
     * True when the media file's apiFramework is VPAID.
     */
    boolean isVpaid() {
        return vpaid;
    }

    /**
     * vast3d when the Mode setting is "3d", otherwise vast2d.
     */
    UnityMessenger.AdType getAdType() {
        return is3d ? UnityMessenger.AdType.vast3d : UnityMessenger.AdType.vast2d;
    }

    public static class EndCard extends XmlParser.EndCard {
        String htmlResource;

        public String getHtmlResource() {
            return htmlResource;
        }

        public String getIframeResource() {
            return getUrl();
        }
    }

    /**
     * The Linear creative. Its settings are its AdParams.
     */
    public static class Creative extends XmlParser.Video {
        String skipTime;
        boolean skippable;
        final HashMap<String, Set<String>> trackingEvents = new HashMap<String, Set<String>>();
        String clickThroughUrl;
        final List<HashMap<String, String>> clickTrackings = new ArrayList<HashMap<String, String>>();
        final List<HashMap<String, String>> customClicks = new ArrayList<HashMap<String, String>>();
        boolean keepVideo;

        public AdParams getAdParams() {
            return (AdParams) getSettings();
        }

        /**
         * The Linear skipoffset as written, "h:m:s" or "N%"; null when absent.
         */
        public String getSkipTime() {
            return skipTime;
        }

        public boolean isSkippable() {
            return skippable;
        }

        public void setSkippable(boolean skippable) {
            this.skippable = skippable;
        }

        /**
         * Tracking URLs by event name, e.g. "start" or "firstQuartile".
         */
        public HashMap<String, Set<String>> getTrackingEvents() {
            return trackingEvents;
        }

        public String getClickThroughUrl() {
            return clickThroughUrl;
        }

        /**
         * One map per ClickTracking element, its URL under "ClickTracking".
         */
        public List<HashMap<String, String>> getClickTrackings() {
            return clickTrackings;
        }

        /**
         * One map per CustomClick element, its URL under "CustomClick".
         */
        public List<HashMap<String, String>> getCustomClicks() {
            return customClicks;
        }

        /**
         * The opposite of the KeepVideo setting. The player deletes the video file after the ad
         * when this is true, so a played ad's video goes unless the ad says to keep it.
         */
        public boolean shouldDelete() {
            return !keepVideo;
        }
    }

    public static class AdParams extends XmlParser.VideoSettings {
        String clickUrl;
        int endTime;
        int closeTime;

        public String getClickUrl() {
            return clickUrl;
        }

        public boolean isBigPictureEnabled() {
            return isBigPicture();
        }

        /**
         * Delay in ms handed to adDestroy after completion, skip, error or click.
         */
        public int getEndTime() {
            return endTime;
        }

        /**
         * Delay in ms handed to adDestroy after the user closes the ad.
         */
        public int getCloseTime() {
            return closeTime;
        }
    }
}
