package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activity for a notification click. Each intent carries FLAG_ACTIVITY_NEW_TASK, since
 * the caller is a Service. An ActivityNotFoundException reaches the caller.
 */
public final class ClickActions {
    private ClickActions() {
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void callNumber(Context context, String number) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void sendSms(Context context, String sms, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", sms);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
