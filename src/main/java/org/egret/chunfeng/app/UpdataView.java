/*
 * Runs the hot update of the hall package before the game is entered. doLoadGame opens
 * SharedPreferences and starts a thread that fetches the version JSON, which sets the base
 * download path, the app version and the games array in shared fields. getZip compares the stored
 * HALL version with the server's, then either downloads game.zip with progress or goes straight to
 * runGame. Background threads reach the UI only through handler messages 0 to 3 or Observable
 * callbacks on the main thread. When the download finishes, the zip is unpacked into
 * egret/<gameId>, and runGame records the game list before handing the update URL to the app
 * activity.
 */
package org.egret.chunfeng.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.egret.chunfeng.numberprogressbar.NumberProgressBar;
import org.egret.chunfeng.tools.ProgressDownloader;
import org.egret.chunfeng.tools.ProgressResponseBody;
import org.egret.chunfeng.tools.Tools;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

public class UpdataView {
    private Context context = null;    //上下文

    /**
     * Names the subfolder under files/egret where the package is unpacked.
     */
    private String gameId = "";   //游戏名称

    private NumberProgressBar progressBar=null;

    private String infoUrl ="https://update-server.example:8888/version.html";   //配置Json地址

    public static String APPversion;//apk的版本号

    /**
     * Set to the instance that most recently ran doLoadGame, so static callers reach that one.
     */
    public static UpdataView up=null;

    private String pass = "<zip-password>";   //zip解密秘钥

    private String _codeUrl;
    private String _updateUrl;

    /**
     * Counts calls to getprogress, and because it is static it is shared by every instance.
     */
    private static int times=0;

    public UpdataView(Context context, String id)
    {
        this.context = context;
        gameId = id;
    }

    /**
     * This must be called before any download progress arrives, because handler message 1 writes
     * to this bar.
     */
    public void setProgressBar(NumberProgressBar progressBar){
        this.progressBar = progressBar;
        progressBar.setProgress(0);
    }

    private void initOkHttp(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A connect or read that takes longer than 10 seconds fails, which sends the version
        // request to onFailure and the error dialog.
        client = builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    OkHttpClient client ;
    public void doLoadGame(){
        up=this;
        initOkHttp();
        // temp.zip is written directly in the files directory, while the game is unpacked into
        // files/egret/<gameId>.
        zipPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        gamePath = zipPath + "/egret/" + gameId;
        sharedPreferences=context.getSharedPreferences("Version", Context.MODE_PRIVATE);     //获取sharedPreferences
        editor=sharedPreferences.edit();
        // The game list is cleared on every run, so setversion rebuilds it only from the JSON just
        // fetched.
        editor.putString("gamelist","");                 //String键值对
        editor.commit();
        // An empty value means no hall version has been stored yet, and getZip then calls
        // Tools.getZip and stores 1.
        version=sharedPreferences.getString("HALL","");  //获取HALL版本号
        // The request runs on a new thread, and showErrorDialog reuses the same JsonTh to retry.
        JsonTh = new getJsonTh();
        thread = new Thread(JsonTh);
        thread.start();
    }

    public static String HALLversion ="";  //全局参数，HALL版本号

    public static String baseUrl="";      //HALL下载地址
    JSONArray array;                      //JSON数组
    JSONObject currentGame = null;        //json 每一项

    public static String version= "";    //本地HALL版本号

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Writes four entries per game: the folder keeps its own version and defaults to "0" when
     * absent, the gameType maps to the folder, gameType plus folder maps to the server version,
     * and "gameType=" is appended to gamelist. For example, gameType 2, folder poker and ver 5
     * give 2→poker and 2poker→5, and gamelist grows by "2=".
     */
    private void setversion(String gametype,String version,String gamename){      //进入游戏前，设置游戏列表

        String game = gametype+gamename;
        String versions = sharedPreferences.getString(gamename,"");
        String gamelist =sharedPreferences.getString("gamelist","")+gametype+"="; //拼接游戏列表字符串
        if(versions.equals("")){
            editor.putString(gamename,"0");                   //更新Sharedpreferences的键值对
        }
        editor.putString(gametype,gamename);
        editor.putString(game,version);
        editor.putString("gamelist",gamelist);
        editor.commit();
    }



    private String zipPath;
    private String gamePath;

    /**
     * Reads the array set by the JSON response, so it must only run after that response. Both
     * callers post it to the main thread, where the context is cast to app.
     */
    public void runGame(String updateUrl){         //进入游戏

        //设置游戏列表
        try {
            // A JSONException on one item ends the loop, so later games go unrecorded, but the
            // game is still started.
            for (int i = 0; i <array.length() ; i++) {
                currentGame=(JSONObject) array.get(i);
                setversion(currentGame.getString("gameType"),currentGame.getString("ver"),currentGame.getString("folder"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((app)context).runGameAfterHotUpdate(updateUrl);
    }
    class getJsonTh implements Runnable {
        @Override
        public void run() {
            Request request = new Request.Builder()
                    .url(infoUrl)
                    .build();
            // enqueue returns at once and OkHttp runs the callbacks on its own threads, which is
            // why they reach the UI only through handler or Observable.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showErrorDialog();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String str;
                    try {
                        str = response.body().string();
                        Log.i("hh", "onResponse:str= " +str);
                        // androidpath is the base that getZip extends to HALL/game.zip and HALL/.
                        baseUrl =new JSONObject(str).getString("androidpath");
                        APPversion=new JSONObject(str).getString("app");
                        array = new JSONObject(str).getJSONArray("games");
                        for (int i = 0; i < array.length(); i++) {
                            currentGame=(JSONObject) array.get(i);
                            String gameType = currentGame.getString("gameType");
                            // The entry with gameType "0" is the hall. If several match, the last
                            // one wins, and if none does, HALLversion keeps its previous value.
                            if(gameType.equals("0")){
                                HALLversion = currentGame.getString("ver");
                            }
                        }
                        getZip();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private Thread thread;
    private getJsonTh JsonTh;

    private void getZip(){              //比较下载游戏包

        // On the first run Tools.getZip is called and the stored version becomes 1, so the
        // comparison below checks 1 against the server's hall version.
        if (version.equals("")) {              //第一次进行游戏更新的时候
            try {
                Tools.getZip(context);
                version="1";
                editor.putString("HALL", version);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean needUpdate = false;  //是否需要下载更新包
        _codeUrl = baseUrl+ "HALL/game.zip";
        _updateUrl=baseUrl+"HALL/";
        // Any difference triggers the download, not only a higher server version. _codeUrl always
        // ends in HALL/game.zip, so it is never empty here.
        if ((!version.equals(HALLversion))&&(!_codeUrl.equals(""))){
            needUpdate=true;
        }
        if (needUpdate) {
            // Message 3 asks the app activity to show its background view while the download runs.
            handler.sendEmptyMessage(3);
            // A breakPoints value of 0 starts a fresh download into temp.zip, and any other value
            // resumes from the byte offset that getprogress saved.
            if(breakPoints==0){
                file = new File(zipPath, "/temp.zip");
                downloader = new ProgressDownloader(_codeUrl ,file,progressListener);
                downloader.download(0);
            }else{
                downloader.download(breakPoints);
            }

            // Clears every stored key, including HALL, once the download has been called. Only the
            // success path in the listener writes HALL again.
            editor.clear();
            editor.commit();
        }else{
            // Observable.empty completes at once, and observeOn moves that completion, and with it
            // runGame, onto the main thread.
            Observable.empty()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            runGame(_updateUrl);
                        }
                    }).subscribe();
        }
    }

    public String getVersion(){         //获取手机安装包版本号
        PackageManager manager =context.getPackageManager();
        PackageInfo info=null;
        try {
            info = manager.getPackageInfo(context.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.versionName;
    }

    private ProgressDownloader downloader;
    private File file;

    private long breakPoints;

    AlertDialog.Builder errorDialog ;
    AlertDialog.Builder downloadDialog ;


    private void showErrorDialog(){              //网络错误
        errorDialog = new AlertDialog.Builder(context);
        errorDialog.setCancelable(false) ;
        errorDialog.setTitle("提示");
        errorDialog.setMessage("网络出错，是否继续");
        errorDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Either branch starts a new thread running the same JsonTh, which repeats the
                // whole version fetch and comparison.
                if (thread == null) {
                    thread = new Thread(JsonTh);
                    thread.start();
                } else {
                    synchronized (thread) {
                        thread = new Thread(JsonTh);
                        thread.start();
                    }
                }
                Toast.makeText(context, "确定", Toast.LENGTH_SHORT).show();
            }
        });
        errorDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(context, "取消", Toast.LENGTH_SHORT).show();
                app.insApp.finish();
            }
        });
        // The builder is filled before message 0 is sent, because case 0 calls create on
        // errorDialog.
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }
    private void showDownloadDialog(){         //网络不给力
        downloadDialog = new AlertDialog.Builder(context);
        downloadDialog.setCancelable(false) ;
        downloadDialog.setTitle("提示");
        downloadDialog.setMessage("网络不给力，是否继续");
        downloadDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resumes from the last offset that getprogress recorded.
                downloader.download(breakPoints);
            }
        });
        downloadDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                app.insApp.finish();

            }
        });
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * Stores totalBytes as the resume offset, then either resumes at once or, when times is above
     * 2, shows the download dialog and resets the counter. Traced from 0, the first three calls
     * resume and the fourth shows the dialog and leaves times at 1. After that, only two calls
     * resume before the dialog appears again.
     */
    public void getprogress(long totalBytes) {
        breakPoints=totalBytes;
        if(times>2){
            showDownloadDialog();
            times=0;
        }else{
            downloader.download(breakPoints);
        }
        times++;
    }

    private  long contentLength;
    private long totalBytes;
    /**
     * Handler() binds to the looper of the thread that builds UpdataView. The message codes are:
     * what 0 shows the error dialog, 1 sets the progress percent from arg1, 2 shows the download
     * dialog and 3 shows the background view.
     */
    Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    errorDialog.create().show();
                    break;
                case 1:
                    progressBar.setProgress(msg.arg1);
                    break;
                case 2:
                    downloadDialog.create().show();
                    break;
                case 3:
                    app.insApp.setBackgroundView();
                    break;
            }
        }
    };

    ProgressResponseBody.ProgressListener progressListener= new ProgressResponseBody.ProgressListener(){
        @Override
        public void onPreExecute(long contentLength) {
            // Only the first reported length is kept as the full size, so later calls, including
            // those from resumed downloads, do not replace it.
            if(UpdataView.this.contentLength==0){
                UpdataView.this.contentLength=contentLength;
            }
        }
        @Override
        public void update(long totalBytes, boolean done) {
            // The listener counts bytes from the start of the current request, so breakPoints is
            // added. For example, resuming at 400 of 1000 bytes and reading 100 more gives 500
            // bytes and a progress of 50.
            UpdataView.this.totalBytes=UpdataView.this.breakPoints+totalBytes;
            int progress=(int) ((UpdataView.this.totalBytes*1.0f/UpdataView.this.contentLength)*100);

            final Message message = new Message();
            message.what = 1;
            message.arg1 = progress;
            handler.sendMessage(message);

            if(done){
                String done_state = "fail";
                try {                                   //解压
                    // done_state stays "fail" if unzip throws, so either exception falls through
                    // to the path that starts the game without saving the version.
                    done_state = Tools.unzip(zipPath + "/temp.zip", gamePath, pass, "hall");
                } catch (ZipException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only "success" stores the server's hall version as HALL. Either way, runGame
                // then runs on the main thread.
                if(done_state.equals("success")){
                    Observable.empty()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(new Action0() {
                                @Override
                                public void call() {
                                    editor.putString("HALL", HALLversion);
                                    editor.commit();
                                    runGame(_updateUrl);
                                }
                            }).subscribe();
                }else{
                    Observable.empty()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(new Action0() {
                                @Override
                                public void call() {
                                    runGame(_updateUrl);
                                }
                            }).subscribe();
                }
            }
        }
    };
}
