package phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Dialer {

    /**
     * Calls the number at once (needs the CALL_PHONE permission).
     */
    public static void call(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }
}
