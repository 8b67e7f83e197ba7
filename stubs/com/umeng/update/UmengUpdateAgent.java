// Stand-in for the update service's agent, which can't be reached here: it finds no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void update(Context context) {
    }
}
