// Stand-in for the ad SDK's banner: a plain empty View, as there is no ad network here.
package wr.oi.db.br;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AdSize size) {
        super(context);
    }
}
