/*
 * Sets up process-wide state when the application starts. It keeps the application context and one
 * EgretGameEngine in static fields, and installs LeakCanary unless the process is LeakCanary's
 * analyzer process. The RefWatcher it gets back is kept per application and can be reached from
 * any context through getRefWatcher.
 */
package org.egret.chunfeng.app;

import android.app.Application;
import android.content.Context;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import org.egret.egretframeworknative.engine.EgretGameEngine;

public class MyApplication extends Application {
    private MyApplication instence;

    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        gameEngine = new EgretGameEngine();
        if ( ! LeakCanary.isInAnalyzerProcess(this)) {
            refWatcher = LeakCanary.install(this);
            //使用LeakCanary需要增加以上代码
            if(instence==null){
                instence = this;
            }
        }
    }

    public static RefWatcher getRefWatcher(Context context) {
        // The cast needs the application class to be MyApplication, and the result is null when
        // onCreate skipped the install in the analyzer process.
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.refWatcher;
    }
    public static Context context;
    public static Context getContext(){
        return context;
    }

    public static EgretGameEngine gameEngine ;
    public static EgretGameEngine getGameEngine(){
        return gameEngine ;
    }


}
