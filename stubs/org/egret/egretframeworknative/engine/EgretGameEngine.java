/*
 * Stand-in for the Egret runtime engine, which no package registry serves.
 * It runs no game: it keeps the options it is handed, and its view only shows
 * the game folder and the update URL that the launcher gave it.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

public class EgretGameEngine {
    private HashMap<String, Object> options = new HashMap<String, Object>();
    private TextView view;

    public void game_engine_set_options(HashMap<String, Object> options) {
        this.options = options;
    }

    public void game_engine_init(Context context) {
        view = new TextView(context);
        view.setText(new File((String) options.get("egretRoot"), (String) options.get("gameId"))
                + "\n" + options.get("loaderUrl"));
    }

    public View game_engine_get_view() {
        return view;
    }
}
