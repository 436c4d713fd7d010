/*
 * Launcher activity that hands startup to UpdataView: onCreate publishes the activity through the
 * static insApp and starts doLoadGame. The public hooks then either show the download layout with
 * its progress bar, or configure the shared engine from MyApplication and swap its view in as the
 * whole screen.
 */
package org.egret.chunfeng.app;

import android.app.Activity;
import android.os.Bundle;

import org.egret.egretframeworknative.engine.EgretGameEngine;

import java.util.HashMap;

public class app extends Activity {
    public static final String GAME_ID = "chunfeng";   //游戏名称，游戏目录 files/egret/GAME_ID

    public static app insApp;

    private UpdataView updataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before UpdataView is built, so the activity is already reachable through insApp when
        // loading starts.
        insApp = this;
        updataView = new UpdataView(this, GAME_ID);
        updataView.doLoadGame();
    }

    public void setBackgroundView() {         //下载界面
        setContentView(R.layout.updata);
        updataView.setProgressBar(findViewById(R.id.progressBar));
    }

    public void runGameAfterHotUpdate(String updateUrl) {     //启动游戏
        EgretGameEngine gameEngine = MyApplication.getGameEngine();
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("egretRoot", getFilesDir().getAbsolutePath() + "/egret");
        options.put("gameId", GAME_ID);
        options.put("loaderUrl", updateUrl);
        // The options are handed over before init, and the engine's view is taken only after init.
        gameEngine.game_engine_set_options(options);
        gameEngine.game_engine_init(this);
        setContentView(gameEngine.game_engine_get_view());
    }
}
