/*
 * Installs the game bundled in the app: getZip copies assets/game.zip to files/game.zip, and unzip
 * extracts it into files/egret/GAME_ID.
 */
package org.egret.chunfeng.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okio.BufferedSink;
import okio.Okio;

import org.egret.chunfeng.app.app;
import org.json.JSONException;

public class Tools {

    public static void getZip(Context context) throws IOException, ZipException, JSONException {    //安装随包的HALL
        File zip = new File(context.getFilesDir(), "game.zip");
        BufferedSink sink = Okio.buffer(Okio.sink(zip));
        sink.writeAll(Okio.source(context.getAssets().open("game.zip")));
        // Closing before unzip flushes the buffered copy, so the extractor sees the whole file.
        sink.close();
        unzip(zip.getPath(), context.getFilesDir() + "/egret/" + app.GAME_ID, null, "hall");
    }

    public static String unzip(String zipFile, String dest, String password, String name) throws ZipException, JSONException {
        ZipFile zip = new ZipFile(zipFile);
        // The password is set only for encrypted archives, so a plain zip extracts whatever value
        // is passed, null included.
        if (zip.isEncrypted()) {
            zip.setPassword(password);
        }
        zip.extractAll(dest);
        Log.i("Tools", "unzip " + name + " to " + dest);
        // Always returns "success"; any failure surfaces only as the thrown ZipException.
        return "success";
    }
}
