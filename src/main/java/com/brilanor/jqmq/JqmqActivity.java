/*
 * Runs a voice-driven Chinese chess game screen. onCreate loads preferences, screen size, sounds,
 * a speech synthesizer and a recognizer, then either plays a fading splash on a SurfaceView or
 * opens the main board layout directly. The main layout and the endgame-setup layout replace each
 * other through setContentView; the edited position passes between them in pendingFen and flipped,
 * and both share the static GameView.position. Speech results reach onEvent, where PinyinMatcher
 * turns them into move text and MoveParser turns that text into a move for gameView.makeMove.
 * Background threads (the splash fade and the update check) report back only by posting Message
 * codes to handler, which runs on the main thread.
 */
package com.brilanor.jqmq;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * The activity is also the recognizer's event listener: onCreate hands this::onEvent to
 * SpeechRecognizer, so every recognition event arrives in onEvent below.
 */
public class JqmqActivity extends Activity implements EventListener  {
    // 消息常量值
    public final int msgShowMain = 101;
    public final int msgUpdateAvailable = 102;
    public final int msgAlreadyNewest = 103;
    public final int msgConnectFailure = 104;
    public final int msgAsrExit = 105;

    private final String updateUrl = "http://www.site-a.example/updatejqmq.html";
    private final String manualUrl =
            "http://www.site-b.example/index.php/2019/05/29/xmq_manual/";

    /**
     * Set to this in onCreate and used as the parent context for the about dialog and the download
     * progress dialog.
     */
    private Context context;
    public TtsSynthesizer speechEngine;
    SharedPreferences prefs;
    /**
     * Index into the three backgrounds picked when displayMode wraps to 0; it is kept so that the
     * next random pick always differs from the current background.
     */
    private int backgroundIndex = 0;
    private AlertDialog aboutDialog = null;
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Shared between threads by call order. The update thread fills apkurl, apkcode and apkdes
     * before posting msgUpdateAvailable, and showUpdateDialog reads them on the main thread
     * afterwards. Values from an earlier check stay until they are overwritten.
     */
    private Bundle updateData = new Bundle();
    private ActionBar actionBar = null;
    private Menu optionsMenu = null;
    /**
     * Held around each computerMove call made by the prompt button.
     */
    private Lock moveLock = new ReentrantLock(); // 对Move的锁定
    public boolean cloudEnabled = false; // 记录是否允许使用在线识别服务
    GameView gameView;
    public SpeechRecognizer recognizer;
    /**
     * Set only when the endgame layout is left. showMainLayout applies it, and while it is still
     * null the main layout skips loading any FEN.
     */
    String pendingFen = null; // 设置记录FEN串
    /**
     * Carries the board's view angle across layout switches in both directions, together with
     * pendingFen.
     */
    boolean flipped = false; // 棋盘视角方向
    Bitmap welcomeBitmap; // 欢迎界面位图
    /**
     * Filled from the display metrics in onCreate and used to size and centre the splash image.
     */
    float screenHeight;
    float screenWidth;
    /**
     * Rebound on every showMainLayout call, because setContentView recreates the views.
     * loadSettings, the download callbacks and onEvent all write messages or recognized moves into
     * it.
     */
    EditText fenInput;
    EditText posFenInput; // 设杀局面FEN串
    Button showPieceButton;
    SoundPool soundPool; // 声音池
    /**
     * Maps the small indexes used by playSound (0 to 35) to the sample ids that SoundPool.load
     * returned.
     */
    HashMap<Integer, Integer> soundIds; // 声音ID hashmap

    /**
     * 消息处理
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // The handler is built on the main thread with the no-argument constructor, so every
        // message is handled there. This lets background threads trigger toasts, dialogs and
        // layout changes safely through sendMessage.
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                Log.d(TAG, "handleMessage: " + msg.obj.toString());
            }
            switch (msg.what) {
                case msgConnectFailure:
                    Toast.makeText(JqmqActivity.this, R.string.txt_info_connect_failure, Toast.LENGTH_LONG).show();
                    break;
                case msgShowMain:
                    showMainLayout();
                    break;
                case msgUpdateAvailable:
                    showUpdateDialog();
                    break;
                case msgAlreadyNewest:
                    Toast.makeText(JqmqActivity.this, R.string.txt_info_already_newest, Toast.LENGTH_LONG).show();
                    break;
                // Restarting after the engine reports exit keeps listening continuous. Recognition
                // is stopped first so that startRecognition opens a fresh session.
                case msgAsrExit:
                    recognizer.stopRecognition();
                    recognizer.startRecognition();
                    break;
                case 3:
                    recognizer.cancelRecognition();
                    recognizer.stopRecognition();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 缩放图片
     *
     * @param bitmap 需要处理的位图
     * @param scale  缩放值。0-1缩小，>1放大。
     * @return 缩放之后的位图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Both axes are scaled by the same factor, with filtering. For example, a 200×100 bitmap
        // at 0.5 becomes 100×50. A null bitmap returns null without any work.
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * 将输入流转化为 String
     * 由 服务器端返回的 流 转化为 String
     */
    public static String readStream(InputStream is) throws IOException {
        // readLine strips line endings, so lines are joined with no separator and the result is
        // the body without line breaks. The JSON parser in checkForUpdate still accepts this as
        // long as no string value spans lines.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringWriter stringWriter = new StringWriter();
        String line;
        while ((line = bufferedReader.readLine()) != null) { // 分行读取
            stringWriter.write(line);
        }
        if (stringWriter != null) {
            stringWriter.close();
        }
        if (bufferedReader != null) {
            bufferedReader.close();
        }
        return stringWriter.toString();
    }

    /**
     * 检查新版本
     */
    private void checkForUpdate() {
        // The request runs on its own thread. The message starts as msgConnectFailure, so an
        // IOException, a non-200 status or a JSON error all leave it unchanged, and the user sees
        // the connection-failure toast.
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                msg.what = msgConnectFailure;
                try {
                    URL url = new URL("http://jqmq.site-b.example/jqmq/update.html");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);
                    con.setRequestMethod("GET");
                    // getResponseCode sends the request. The body is read before the status is
                    // tested, so an error status usually ends in the IOException from
                    // getInputStream rather than at the HTTP_OK check.
                    int responseCode = con.getResponseCode(); // 连接
                    InputStream is = con.getInputStream();
                    // 返回内容是Json格式的字符串
                    String updateinfoString = readStream(is);
                    Log.d(TAG, "updateinfo jsonString: " + updateinfoString);

                    if (responseCode == HttpURLConnection.HTTP_OK) { // 连接成功,从输入流中解析json数据
                        try {
                            // 根据内容，解析正确的数据得到服务器的最新资源
                            JSONObject jsonObject = new JSONObject(updateinfoString);
                            // getString throws JSONException when a key is absent, which leaves
                            // the failure code in place.
                            String apkcode = jsonObject.getString("code");
                            String apkurl = jsonObject.getString("apkurl");
                            String apkdes = jsonObject.getString("des");
                            Log.d(TAG, "updateinfo 版本代码: " + apkcode);
                            Log.d(TAG, "updateinfo 下载地址: " + apkurl);
                            Log.d(TAG, "updateinfo 描述: " + apkdes);
                            // 比较当前的版本号和服务器的版本号
                            String vCode = getVersionName();
                            Log.d(TAG, "updateinfo 当前版本号: " + vCode);

                            // The server code is compared as a string with the installed
                            // versionName. For example, server "1.70" against local "1.68" offers
                            // an update. So does any other mismatch, including an older server
                            // value or a null local name.
                            if (apkcode.equals(vCode)) {   // 相等则说明是最新版，不用升级；若为旧版本，则需要升级
                                msg.what = msgAlreadyNewest;
                            } else { // 更新相关信息到资源数据包中
                                msg.what = msgUpdateAvailable;
                                msg.arg1 = 0x1636;
                                msg.arg2 = 0x499526D;
                                // 包裹的资源信息传递到Msg中
                                updateData.putString("apkurl", apkurl);
                                updateData.putString("apkcode", apkcode);
                                updateData.putString("apkdes", apkdes);
                                msg.setData(updateData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } // 连接失败不判断，不影响下一步
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Exactly one message is sent per check, whichever path was taken above.
                handler.sendMessage(msg);
            }
        }.start();
    }

    // 通过反射将sHasPermanentMenuKey设为false，使操作栏显示溢出菜单
    private void disablePermanentMenuKey() {
        // Forces the cached permanent-menu-key flag to false so that the action bar draws an
        // overflow button. If the field is missing or cannot be set, the exception is only printed
        // and the device keeps its default menu behaviour.
        try {
            ViewConfiguration mconfig = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(mconfig, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestPermissions() {
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Only permissions not yet granted are requested, all in one batch with request code 123;
        // when every one is granted, no dialog appears. onRequestPermissionsResult ignores the
        // answer, so a denial changes nothing in this class.
        ArrayList<String> toApplyList = new ArrayList<>();
        for (String perm : PERMISSIONS) {
            // 进入到这里代表没有权限
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                toApplyList.add(perm);
                Log.d(TAG, "initPermission: 没有权限啊！");
            }
        }
        if (!toApplyList.isEmpty()) {
            // 获取权限
            ActivityCompat.requestPermissions(this, toApplyList.toArray(new String[0]), 123);
        }
    }

    private void loadSettings() {
        // Reads stored preferences with defaults; an empty store gives cloud on, speaker "0",
        // volume "5" and level 0. This must run after showMainLayout has found gameView and
        // fenInput, because it writes to both.
        cloudEnabled = prefs.getBoolean("checkbox_cloud", true);
        speechEngine.setSpeaker(prefs.getString("list_speaker", "0"));
        speechEngine.setVolume(prefs.getString("list_volume", "5"));

        try {
            // A non-numeric list_power value is caught and printed, and the previous level stays.
            gameView.level = Integer.valueOf(prefs.getString("list_power", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fenInput prompt reflects the next_screen_checkbox_ASR preference: the ready prompt
        // when it is on or absent, empty text when it is off.
        if (!prefs.getBoolean("next_screen_checkbox_ASR", true))
            fenInput.setText("");
        else
            fenInput.setText("引擎就绪，请口述棋步");

        // Unlike list_power, these two parses are not wrapped, so a non-numeric stored value
        // throws NumberFormatException out of loadSettings.
        GameView.boardStyle = Integer.valueOf(prefs.getString("list_board", "0"));
        GameView.pieceStyle = Integer.valueOf(prefs.getString("list_piece", "0"));
        gameView.invalidate();
    }

    /**
     * 权限回调函数
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * 弹出关于对话框
     */
    private void showAboutDialog() {
        // The builder and dialog are recreated on each call and kept in fields, so the button
        // listeners below can dismiss this particular dialog.
        dialogBuilder = new AlertDialog.Builder(context);
        aboutDialog = dialogBuilder.create();

        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View aboutView = inflater.inflate(R.layout.layoutabout, null);

        View btnHelp = aboutView.findViewById(R.id.btn_help_topic);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 帮助主题
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The help button opens the manual address with ACTION_VIEW, leaving the choice of
                // viewer to the system.
                Uri content_url = Uri.parse(manualUrl);
                intent.setData(content_url);
                startActivity(intent);
                aboutDialog.dismiss();
            }
        });

        View btnCheckVersion = aboutView.findViewById(R.id.btn_newer_check);
        btnCheckVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 升级版本
                checkForUpdate();
                aboutDialog.dismiss();
            }
        });

        View btnOK = aboutView.findViewById(R.id.btn_help_close);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aboutDialog.dismiss();
            }
        });

        // The version line uses the same getVersionName value that checkForUpdate compares; if the
        // lookup fails it shows "null".
        String vCode = getVersionName();
        TextView tvVersion = aboutView.findViewById(R.id.txtversion);
        tvVersion.setText("当前版本：" + vCode);

        aboutDialog.setView(aboutView);
        // The dialog is not cancelable, so only its three buttons close it. Every close goes
        // through the dismiss listener, which resumes the recognition that the menu_about handler
        // paused.
        aboutDialog.setCancelable(false);
        aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                recognizer.startRecognition();
            }
        });
        aboutDialog.show();
    }

    // 加载象棋音效文件
    public void loadSounds() {
        // Up to four samples play at once on the music stream. SoundPool loads asynchronously, so
        // a sound played before its load has finished stays silent.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<>();
        // The indexes are fixed by position and callers rely on them. Pairs 2/3, 4/5 and 6/7 load
        // the same file under separate ids, and 21 to 29 load one through nine in order.
        soundIds.put(0, soundPool.load(this, R.raw.click, 1));
        soundIds.put(1, soundPool.load(this, R.raw.illegal, 1));
        soundIds.put(2, soundPool.load(this, R.raw.move, 1));
        soundIds.put(3, soundPool.load(this, R.raw.move, 1));
        soundIds.put(4, soundPool.load(this, R.raw.capture, 1));
        soundIds.put(5, soundPool.load(this, R.raw.capture, 1));
        soundIds.put(6, soundPool.load(this, R.raw.check, 1));
        soundIds.put(7, soundPool.load(this, R.raw.check, 1));
        soundIds.put(8, soundPool.load(this, R.raw.win, 1));
        soundIds.put(9, soundPool.load(this, R.raw.draw, 1));
        soundIds.put(10, soundPool.load(this, R.raw.loss, 1));
        soundIds.put(11, soundPool.load(this, R.raw.cmusic, 1));
        soundIds.put(12, soundPool.load(this, R.raw.king1, 1));
        soundIds.put(13, soundPool.load(this, R.raw.king2, 1));
        soundIds.put(14, soundPool.load(this, R.raw.rook, 1));
        soundIds.put(15, soundPool.load(this, R.raw.knight, 1));
        soundIds.put(16, soundPool.load(this, R.raw.cannon, 1));
        soundIds.put(17, soundPool.load(this, R.raw.pawn1, 1));
        soundIds.put(18, soundPool.load(this, R.raw.pawn2, 1));
        soundIds.put(19, soundPool.load(this, R.raw.advisor, 1));//仕
        soundIds.put(20, soundPool.load(this, R.raw.bishop, 1));//相

        soundIds.put(21, soundPool.load(this, R.raw.one, 1));
        soundIds.put(22, soundPool.load(this, R.raw.second, 1));
        soundIds.put(23, soundPool.load(this, R.raw.three, 1));
        soundIds.put(24, soundPool.load(this, R.raw.four, 1));
        soundIds.put(25, soundPool.load(this, R.raw.five, 1));
        soundIds.put(26, soundPool.load(this, R.raw.six, 1));
        soundIds.put(27, soundPool.load(this, R.raw.seven, 1));
        soundIds.put(28, soundPool.load(this, R.raw.eight, 1));
        soundIds.put(29, soundPool.load(this, R.raw.nine, 1));

        soundIds.put(30, soundPool.load(this, R.raw.forward, 1));
        soundIds.put(31, soundPool.load(this, R.raw.back, 1));
        soundIds.put(32, soundPool.load(this, R.raw.pan, 1));

        soundIds.put(33, soundPool.load(this, R.raw.front, 1));
        soundIds.put(34, soundPool.load(this, R.raw.middle, 1));
        soundIds.put(35, soundPool.load(this, R.raw.back2, 1));
    }

    // 根据屏幕宽度和高度确定可视框，longSide为较长边（取整），shortSide为较短边（取整）
    public void normalizeBounds(float width, float height) {
        // Both sides are truncated to int and the larger one is stored as longSide. For example,
        // 1080.6 × 1920.4 gives shortSide 1080 and longSide 1920. Equal sides take the else branch
        // with the same result, and the float assignments above are always overwritten.
        GameView.shortSide = width;
        int widthI = (int) width;
        GameView.longSide = height;
        int heightI = (int) height;
        if (heightI > widthI) {
            GameView.longSide = heightI;
            GameView.shortSide = widthI;
        } else {
            GameView.longSide = widthI;
            GameView.shortSide = heightI;
        }
    }

    // 播放声音，soundId为声音索引值，loop=0播1次，loop>0播放+1次
    public void playSound(int soundID, int loop) {
        // Nothing plays while GameView.soundEnabled is off, including the click sound from menus
        // and buttons.
        if (!GameView.soundEnabled) {
            return;
        }
        AudioManager mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Playback is scaled by the current music-stream level; for example, level 6 of a maximum
        // of 15 plays at 0.4 on both channels. soundID must be a key set in loadSounds, since an
        // unknown key yields null and unboxing it throws NullPointerException.
        float volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume /= maxVolume;
        soundPool.play(soundIds.get(soundID), volume, volume, 1, loop, 1f);
    }

    /**
     * 下载并安装APK文件
     *
     * @param URL 更新文件的URL地址
     */
    protected void downloadApk(String URL) {
        // The dialog runs on a 0 to 100 scale that onProgress feeds. It is not cancelable, so only
        // the callbacks or the existing-file path close it.
        final ProgressDialog pd = new ProgressDialog(this.context);  //进度条对话框
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setTitle("正在下载");
        pd.setMessage("请稍后...");
        pd.setProgress(0);
        pd.setMax(100);
        pd.show();
        pd.setCancelable(false);

        // The saved file name is the last path segment of the URL: a URL ending in /dir/app.apk is
        // saved as app.apk in the app's external files directory. The internal saveFile path is
        // only logged.
        final String apkPath = (new File(URL)).getName();
        String saveFile = this.context.getFilesDir().getPath() + File.separator + apkPath; // 内部存储
        final String saveExtFile = this.context.getExternalFilesDir(null).getPath() + File.separator + apkPath; // 外部存储
        // This storage check only shows a toast; the download target is the same either way.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //判断有无SD卡
            Toast.makeText(this.context, "SDcard found！", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this.context, "SDcard not found", Toast.LENGTH_LONG).show();

        Log.d(TAG, "download: saveFile" + saveFile);
        Log.d(TAG, "download: saveExtFile" + saveExtFile);
        // 如果文件已经在此路径上存在
        File fileTmp = new File(saveExtFile);
        // When a file of the same name exists, confirmOverwrite shows its dialog and returns
        // without waiting, so this path dismisses the progress dialog and returns. The dialog's
        // buttons later either delete the file and call downloadApk again, or install the existing
        // file.
        if (fileTmp.exists()) {
            // 确认文件是否覆盖
            if (!confirmOverwrite(URL, saveExtFile)) { // 由对话框选择重新下载或直接安装原文件
                pd.dismiss();
                return;
            } else { // 删除原文件，准备新的下载
                fileTmp.delete();
                pd.dismiss();
            }
        }

        // 开始下载********************
        Downloader.DownloadCallback downloadCallback = new Downloader.DownloadCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onDownloadSuccess: 下载成功，准备更新");
                // 在UI主线程中更新进度显示
                JqmqActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 下载完毕取消进度框
                        pd.dismiss();
                        Toast.makeText(JqmqActivity.this, R.string.txt_info_update_ready, Toast.LENGTH_LONG).show();
                        fenInput.setText(R.string.txt_info_update_ready);
                        // Installation starts from the same saveExtFile path that the download
                        // wrote.
                        installApk(saveExtFile);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "onDownloadFailure: 下载失败");
                // 在UI主线程中更新进度显示
                JqmqActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 下载失败取消进度框
                        pd.dismiss();
                        Toast.makeText(JqmqActivity.this, R.string.txt_info_download_failure, Toast.LENGTH_LONG).show();
                        fenInput.setText(R.string.txt_info_download_failure);
                    }
                });
            }

            @Override
            public void onProgress(final int progress) {
                // 在UI主线程中更新进度显示
                JqmqActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.setProgress(progress);
                    }
                });
            }
        };
        // 实现异步下载，保存到外部存储位置 saveExtFile
        Downloader.download(URL, saveExtFile, downloadCallback);
    }

    /**
     * 确认覆盖，对话框中选择重新下载或直接安装
     * @return 是否（用户作答之前返回）
     */
    protected boolean confirmOverwrite(String url, String apkPath) {
        // A one-element array lets the anonymous listeners write a result, but confirm[0] is
        // returned right after show(), before either button is pressed.
        final boolean[] confirm = new boolean[1]; // 当前同名路径上已经存在文件
        AlertDialog.Builder builder = new AlertDialog.Builder(JqmqActivity.this);
        builder.setMessage(R.string.dialog_txt_file_exist);
        builder.setTitle(R.string.dialog_txt_exit_title);
        // 设置点击事件监听
        builder.setPositiveButton(R.string.dialog_txt_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirm[0] = true;
                // The file is deleted first so that the repeated downloadApk call finds no file
                // and downloads without asking again.
                new File(apkPath).delete(); // 删除原文件，重新下载
                downloadApk(url);
            }
        });
        builder.setNegativeButton(R.string.dialog_txt_install, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirm[0] = false;
                installApk(apkPath); // 不覆盖，直接使用原文件
            }
        });
        // 显示对话框
        builder.create().show();
        return confirm[0];
    }

    /**
     * 显示主界面窗口
     */
    public void showMainLayout() { // 显示主菜单
        // This is called from onCreate, the splash message, the endgame OK button and the home
        // menu item. It rebuilds the whole view tree, so every view field and listener below is
        // bound again on each call.
        recognizer.startRecognition(); // 进入主界面开始识别

        // 初始设置
        setTitle(R.string.title_name);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.show(); // 主界面显示菜单
        // Callers leaving the endgame clear editMode first, so the menu rebuilt here is the full
        // one.
        invalidateOptionsMenu();  // android调用 onCreateOptionsMenu方法
        setContentView(R.layout.mainlayout);
        gameView = findViewById(R.id.gameview);
        Button btnOpenGame = findViewById(R.id.btnopengame);
        Button btnEndGame = findViewById(R.id.btnendgame);
        showPieceButton = findViewById(R.id.btnshowpiece);
        Button btnPrompt = findViewById(R.id.btnprompt);
        Button btnUndo = findViewById(R.id.btnundo);
        final Button btnReturn = findViewById(R.id.btnreturn);

        // 主界面初始设置
        fenInput = findViewById(R.id.edtInfofen);
        // This must come after the lookups above, because loadSettings sets gameView.level and the
        // fenInput text.
        loadSettings(); // 主界面设置加载

        // 如果有设置棋势已经，预先进入赋值
        if (pendingFen != null) {
            // Applies a position finished in the endgame layout. The FEN passes through fenInput
            // into gameView.fen, the view angle is restored, and loadFen rebuilds the board from
            // it.
            GameView.gameOver = false; // 局终设为false
            showPieceButton.setText(R.string.btn_txt_hideboard); // 按钮用于隐藏
            fenInput.setText(pendingFen);
            gameView.fen = fenInput.getText().toString(); // 记录初始棋局
            gameView.flipped = flipped; // 视角方向赋值
            gameView.loadFen(); // 初始化的棋盘
        }

        // 局面输入框控件 键盘事件
        fenInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Toast.makeText(JqmqActivity.this, v.getText().toString(), Toast.LENGTH_LONG).show();
                // Typed text is handled like a spoken move: parsed by MoveParser against the
                // shared position, then played. Any exception from parsing or moving is only
                // printed, and the board stays as it was.
                String strInfo = v.getText().toString();
                try {
                    // 静态调用MoveParser的方法
                    int move = MoveParser.toMove(MoveParser.parse(strInfo), GameView.position);
                    gameView.makeMove(move); // 移动
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
        });

        // 开局按钮
        btnOpenGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After game over, the start FEN is loaded without asking; during a game,
                // confirmNewGame asks first.
                if (GameView.gameOver) { // 局终重新设定
                    GameView.gameOver = false;
                    gameView.fen = getString(R.string.txt_start_fen);
                    gameView.loadFen();
                    showPieceButton.setText(R.string.btn_txt_hideboard);
                    fenInput.setText("");
                } else { // 询问是否结束棋局
                    confirmNewGame();
                }
            }
        });

        // 设杀按钮处理函数
        btnEndGame.setOnClickListener(new View.OnClickListener() {
            // 设杀按钮单击处理函数
            public void onClick(View v) {
                // The current view angle is saved so that the setup board opens the same way
                // round.
                flipped = gameView.flipped;
                showEndgameLayout(); // 进入设杀界面
            }
        });

        // 立即设置棋子样式
        showPieceButton.setOnClickListener(new View.OnClickListener() {
            // 显示棋盘或退出局终
            public void onClick(View v) {
                // Cycles displayMode 0 → 1 → 2 → 0, with matching button text. Any value other
                // than 0 or 1 falls to the default branch and wraps to 0.
                switch (GameView.displayMode) {
                    case 0:
                        GameView.displayMode = 1;
                        showPieceButton.setText(R.string.btn_txt_showpiece);
                        break;
                    case 1:
                        GameView.displayMode = 2;
                        showPieceButton.setText(R.string.btn_txt_hideboard);
                        break;
                    default:
                        GameView.displayMode = 0;
                        showPieceButton.setText(R.string.btn_txt_showboard);
                        int newIndex;
                        int[] backgroundList = new int[]{
                                R.drawable.bg_field,
                                R.drawable.bg_water,
                                R.drawable.bg_flower,
                        };
                        // Draws again until the pick differs from the current index. With
                        // backgroundIndex 0, only 1 or 2 is accepted, so the background always
                        // changes.
                        do {
                            newIndex = (int) (Math.random() * 3);
                        } while (backgroundIndex == newIndex);
                        backgroundIndex = newIndex;
                        gameView.setBackgroundResource(backgroundList[backgroundIndex]);
                        break;
                }
                gameView.invalidate();
                playSound(0, 0);
            }
        });

        // 电脑支招
        btnPrompt.setOnClickListener(new View.OnClickListener() {
            // 电脑支招
            public void onClick(View v) {
                // computerMove is called up to twice, each time under moveLock and only if
                // getResult still returns false, so the second call is skipped when the first one
                // ends the game.
                if (!GameView.gameOver) { // 游戏未结束
                    fenInput.setText("");
                    moveLock.lock();
                    if (!gameView.getResult())
                        gameView.computerMove();
                    moveLock.unlock();
                    moveLock.lock();
                    if (!gameView.getResult()) {
                        gameView.computerMove();
                    }
                    moveLock.unlock();
                } else {
                    Toast.makeText(JqmqActivity.this, getString(R.string.txt_info_prompt_end), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 游戏悔棋
        btnUndo.setOnClickListener(new View.OnClickListener() {
            // 悔棋
            public void onClick(View v) {
                if (!GameView.gameOver) { // 游戏未结束
                    // Undo reloads whatever gameView.lastFen holds, then redraws and clears the
                    // input line.
                    gameView.fen = gameView.lastFen;
                    gameView.loadFen();
                    gameView.invalidate();
                    fenInput.setText("");
                    Toast.makeText(JqmqActivity.this, getString(R.string.txt_info_undo), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(JqmqActivity.this, getString(R.string.txt_info_prompt_end), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 语音识别按钮
        btnReturn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Push-to-talk: recognition runs while the button is held, starting on ACTION_DOWN
                // and stopping on ACTION_UP. Both cases return true and consume the touch, and
                // other actions return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Toast.makeText(JqmqActivity.this, "开始下盲棋，请口述棋步...", Toast.LENGTH_LONG).show();
                        fenInput.setText("开始下盲棋，请口述棋步...");
                        recognizer.startRecognition();
                        btnReturn.setBackgroundResource(R.drawable.mic);  //开始录音
                        return true;
                    case MotionEvent.ACTION_UP:
                        Toast.makeText(JqmqActivity.this, "按住可重新开始识别", Toast.LENGTH_LONG).show();
                        recognizer.stopRecognition();
                        btnReturn.setBackgroundResource(0);
                        return true;

                }
                return false;
            }
        });
        // 退出按钮
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmExit();
            }
        });
    }

    /**
     * 安装APK文件
     *
     * @param url 要安装的APK文件路径
     */
    protected void installApk(String url) {
        // 只安装本应用的安装包（同名应用须同一签名，由系统安装程序核对）
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(url, 0);
        // A null archive means the file could not be read as a package. That case and a different
        // package name both end with the download-failure toast, before any installer is launched.
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            Toast.makeText(this, R.string.txt_info_download_failure, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request code 0 routes the installer's return to the update-ok branch of
        // onActivityResult.
        intent.setDataAndType(Uri.fromFile(new File(url)), "application/vnd.android.package-archive");
        // 跳到更新APK安装界面
        startActivityForResult(intent, 0);
    }

    /**
     * 显示设杀窗口
     */
    public void showEndgameLayout() { // 设杀
        // Recognition stays off for the whole setup. editMode is set before invalidateOptionsMenu,
        // so onCreateOptionsMenu inflates nothing and only the home arrow remains.
        recognizer.stopRecognition();
        playSound(0, 0);
        GameView.editMode = true; // 设杀
        setTitle(R.string.btn_txt_pos_edit);
        actionBar.setDisplayHomeAsUpEnabled(true);
        invalidateOptionsMenu();
        setContentView(R.layout.endgame);
        final GameView endgameView = findViewById(R.id.view_endgame);
        // Round-trips the shared position through its own FEN, reloading it before the setup view
        // draws it.
        GameView.position.fromFen(GameView.position.toFen());
        endgameView.flipped = flipped;
        endgameView.invalidate();

        posFenInput = findViewById(R.id.edt_pos_fen); // 棋势显示窗口
        Button clearButton = findViewById(R.id.btn_pos_clear); // 清棋盘
        Button startButton = findViewById(R.id.btn_pos_start); // 初始局面
        Button pasteButton = findViewById(R.id.btn_pos_paste); // 复制串画出局面
        Button copyButton = findViewById(R.id.btn_pos_copy); // 画出局面复制到串
        Button undoButton = findViewById(R.id.btn_pos_undo); // 撤消一个子移动
        Button rotateButton = findViewById(R.id.btn_pos_rotate); // 旋转180度
        final Button meFirstButton = findViewById(R.id.btn_pos_me_first); // 局面走方设置
        Button okButton = findViewById(R.id.btn_pos_complete); // 确认即开始下

        // 按钮设置
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clear and start load FEN strings from resources into the shared static position,
                // which endgameView draws after invalidate.
                GameView.position.fromFen(getString(R.string.txt_clear2_fen));
                endgameView.invalidate();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GameView.position.fromFen(getString(R.string.txt_start_fen));
                endgameView.invalidate();
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A FEN typed into posFenInput replaces the position, and displayMode 2 is forced
                // so the pieces are visible while editing.
                GameView.position.fromFen(posFenInput.getText().toString());
                GameView.displayMode = 2;
                endgameView.invalidate();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                posFenInput.setText(GameView.position.toFen());
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Undo reloads endgameView.lastFen into the shared position.
                GameView.position.fromFen(endgameView.lastFen);
                endgameView.invalidate();
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endgameView.flipped = !endgameView.flipped;
                endgameView.invalidate();
            }
        });

        meFirstButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The label names the side that moves after the toggle: with sideToMove 0 the
                // button reads 黑先走 and the value becomes 1. Any other value keeps the label and
                // still changes through 1 minus the value.
                switch (GameView.position.sideToMove) {
                    case 0:
                        meFirstButton.setText("黑先走");
                        break;
                    case 1:
                        meFirstButton.setText("红先走");
                        break;
                    default:
                        break;
                }
                GameView.position.sideToMove = 1 - GameView.position.sideToMove;
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(JqmqActivity.this, getString(R.string.menu_pos_giveup), Toast.LENGTH_LONG).show();
                // editMode is cleared before showMainLayout so its invalidateOptionsMenu brings
                // back the full menu. The position and angle leave setup through pendingFen and
                // flipped.
                GameView.editMode = false; // 设杀结束
                pendingFen = GameView.position.toFen();
                flipped = endgameView.flipped;
                showMainLayout();
            }
        });
    }

    // 确认退出
    protected void confirmExit() {
        // The positive button finishes the activity; the negative button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_txt_exit_message);
        builder.setTitle(R.string.dialog_txt_exit_title);
        // 设置点击事件监听
        builder.setPositiveButton(R.string.dialog_txt_newgame_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish(); // 退出游戏
            }
        });
        builder.setNegativeButton(R.string.dialog_txt_newgame_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // 显示对话框
        builder.create().show();
    }

    // 询问是否另开新局
    protected void confirmNewGame() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_txt_newgame_message);
        builder.setTitle(R.string.dialog_txt_exit_title);
        // 设置点击事件监听
        builder.setPositiveButton(R.string.dialog_txt_newgame_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resets to the start FEN with the same steps as the game-over branch of the
                // open-game button.
                gameView.fen = getString(R.string.txt_start_fen);
                gameView.loadFen();
                showPieceButton.setText(R.string.btn_txt_hideboard);
                fenInput.setText("");
            }
        });
        builder.setNegativeButton(R.string.dialog_txt_newgame_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // 显示对话框
        builder.create().show();
    }

    /**
     * 调用此方法获取版本名。
     * 获取版本名的字符串名称，例如：1.3.2。如果有错误则返回null
     */
    public String getVersionName() {
        // Returns the installed versionName, or null if the package lookup throws.
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName; // 当前版本名称
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return versionName;
    }

    /**
     * 升级对话框
     */
    protected void showUpdateDialog() {
        // 得到服务器返回的结果中的版本号
        String versionCode = updateData.getString("apkcode");
        String versionDes = updateData.getString("apkdes");
        final String apkUrl = updateData.getString("apkurl"); // getdata中获得到url
        if (versionCode == null) {
            versionCode = "ver 1.68";
        }
        if (versionDes == null) {
            versionDes = "现在可以自由摆设棋局了！";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle("新版本:" + versionCode);
        builder.setMessage(versionDes);

        // 设置点击事件监听
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 下载APk文件并且调起安装
                downloadApk(apkUrl);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 取消安装
                dialog.dismiss();
            }
        });
        // 显示对话框
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from installApk and 1 from the settings item. For 1, the
        // preferences are applied again and recognition, paused when settings opened, is resumed.
        switch (requestCode) {
            case 0:
                Toast.makeText(this, R.string.txt_info_update_ok, Toast.LENGTH_LONG).show();
                fenInput.setText(R.string.txt_info_update_ok);
                break;
            case 1:
                loadSettings();
                recognizer.startRecognition();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) { // 从 Bundle 中恢复
        super.onCreate(savedInstanceState);
        // prefs must exist before showMainLayout can run, because loadSettings reads through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        disablePermanentMenuKey();

        // 应用上下文
        context = this;
        // 隐藏Action bar
        actionBar = getActionBar();
        // The action bar stays hidden during the splash, and showMainLayout shows it.
        actionBar.hide();

        // 获取当前手机屏幕分辨率信息
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels; // 高度
        screenWidth = dm.widthPixels; // 宽度

        welcomeBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.welcome);// 加载欢迎画面
        // The image is scaled so its width matches the screen; a 540-pixel-wide image on a
        // 1080-pixel screen gets a factor of 2.0.
        welcomeBitmap = scaleBitmap(welcomeBitmap, screenWidth / welcomeBitmap.getWidth()); // 根据屏幕分辨率等比例缩放

        // Both speech engines are built before showMainLayout can run, because it starts
        // recognition and loadSettings configures the synthesizer.
        speechEngine = new TtsSynthesizer(this, handler);

        recognizer = new SpeechRecognizer(this, handler, this::onEvent);  // 异步
        // Stores the screen sides in GameView's static fields, which are used for board sizing.
        normalizeBounds(screenWidth, screenHeight); // 取得屏幕大小，以确定棋盘大小
        loadSounds();

        requestPermissions();

        // 开场欢迎界面
        if (prefs.getBoolean("switch_startAnimotion", true)) {
            setContentView(new SplashView(this));
        } else {
            showMainLayout();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 非设杀状态时创建选项菜单
        if (!GameView.editMode) {
            // In edit mode nothing is inflated but true is still returned, so the bar shows only
            // the home arrow. optionsMenu keeps the last inflated menu for the style check marks.
            getMenuInflater().inflate(R.menu.menu, menu);
            optionsMenu = menu; // 用于复选框的选中与去选中处理
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both speech engines are released when the activity is destroyed.
        speechEngine.releaseSynthesizer();
        recognizer.release();
    }

    /**
     * 语音识别事件回调
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // A new PinyinMatcher is built for every event. If its constructor throws, pinyinMatcher
        // stays null and the match call later fails inside the try, so no move is made.
        PinyinMatcher pinyinMatcher = null;
        try {
            pinyinMatcher = new PinyinMatcher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name.equals("asr.ready")) {
            Toast.makeText(this, "引擎就绪，请口述棋步", Toast.LENGTH_LONG).show();

        } else if (name.equals("asr.finish")) {
            // 识别结束，不做处理
        } else if (name.equals("asr.exit")) {
            // 设置退出状态
            Message msg = Message.obtain();
            // The exit is posted rather than handled here, so the restart in handler runs on the
            // main thread.
            msg.what = msgAsrExit;

            handler.sendMessage(msg);
        } else if (name.equals("asr.partial")
                && ((!gameView.flipped && GameView.position.sideToMove == 0) || (gameView.flipped && GameView.position.sideToMove == 1))
                // 辨别棋局与听者位置的匹配
                && params != null) {
            // 此时为音频识别到的普通事件, params为语音识别的部分结果
            try {
                // This is reached only on the listener's turn: red, sideToMove 0, on an unflipped
                // board, or black, 1, on a flipped one. A flipped board with sideToMove 0 is
                // ignored. Only final_result payloads are acted on; intermediate ones are parsed
                // and dropped.
                JSONObject joResult = new JSONObject(params);
                if (joResult.getString("result_type").equals("final_result")) {
                    String strAsr = joResult.getString("best_result");
                    // The matcher is told which side moves, and MoveParser then resolves the text
                    // against the shared position. Any failure is printed and the board is left
                    // unchanged.
                    String moveAsr = pinyinMatcher.match(strAsr, (GameView.position.sideToMove == 0)); // true为红方走棋，false为黑方
                    fenInput.setText(moveAsr);
                    // 利用MoveParser类，将识别文字转化为着法
                    // 静态调用MoveParser的方法
                    int move = MoveParser.toMove(MoveParser.parse(moveAsr), GameView.position);
                    gameView.makeMove(move); // 移动
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first Back press asks through confirmExit, and auto-repeat events from a held
            // key are ignored. Every key returns false.
            if (event.getRepeatCount() == 0) { // 按下Back键时确认退出
                confirmExit();
                return false;
            }

        }
        return false;
    }

    // 通过反射取得菜单的 setOptionalIconsVisible 方法
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // For the action bar's MenuBuilder, reflection turns on icons in the overflow list.
        // Failures are ignored, and the menu then opens without icons.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // 选项菜单事件处理方法
        // Every item plays the click sound (index 0) first.
        playSound(0, 0);
        switch (item.getItemId()) {
            // The home arrow exists only in the endgame layout, where view_endgame can be found.
            // It leaves setup exactly as the OK button does.
            case android.R.id.home:
                Toast.makeText(this, getString(R.string.menu_pos_giveup), Toast.LENGTH_LONG).show();
                GameView.editMode = false; // 设杀结束
                pendingFen = GameView.position.toFen();
                flipped = ((GameView) findViewById(R.id.view_endgame)).flipped; // 获取设杀棋盘的视角方向
                showMainLayout(); // 主菜单
                break;
            // These file items only show the in-progress toast.
            case R.id.menufilenew:
            case R.id.menufileopen:
            case R.id.menufilesave:
            case R.id.menufilesaveas:
                Toast.makeText(this, R.string.txt_info_working, Toast.LENGTH_LONG).show(); // 工作ing....
                break;
            case R.id.menuposupdown:
                try {
                    // The angle is flipped and the FEN reloaded so the board is redrawn from the
                    // other side.
                    gameView.flipped = !gameView.flipped; // 黑红方向切换
                    gameView.loadFen(); // 载入棋局得以反向
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menu_set:
                // Recognition is paused here and resumed in onActivityResult for request code 1.
                recognizer.stopRecognition();// 弹出设置窗口时，暂停语音识别
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                break;
            case R.id.menu_about:
                try {
                    // Recognition is resumed by the about dialog's dismiss listener, whichever
                    // button closes it.
                    recognizer.stopRecognition();// 弹出关于窗口时，暂停语音识别，关闭后恢复
                    showAboutDialog();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.menulevelbeginner:
                // Sets the same level field that loadSettings fills from list_power; the menu
                // choice is not written back to preferences.
                gameView.level = 0; // 初级
                break;
            case R.id.menulevelbase:
                gameView.level = 1; // 基本
                break;
            case R.id.menulevelpro:
                gameView.level = 2; // 极大
                break;

            case R.id.menuboard_origin:
                GameView.boardStyle = 0;
                // The check marks use optionsMenu, the menu kept by onCreateOptionsMenu.
                optionsMenu.findItem(R.id.menuboard_origin).setChecked(true);
                gameView.invalidate();
                break;
            case R.id.menuboard_3D:
                GameView.boardStyle = 1;
                optionsMenu.findItem(R.id.menuboard_3D).setChecked(true);
                gameView.invalidate();
                break;
            case R.id.menuboard_city:
                GameView.boardStyle = 2;
                optionsMenu.findItem(R.id.menuboard_city).setChecked(true);
                gameView.invalidate();
                break;

            case R.id.menupiece_origin:
                GameView.pieceStyle = 0;
                optionsMenu.findItem(R.id.menupiece_origin).setChecked(true);
                gameView.invalidate();
                break;
            case R.id.menupiece_3D:
                GameView.pieceStyle = 1;
                optionsMenu.findItem(R.id.menupiece_3D).setChecked(true);
                gameView.invalidate();
                break;
            case R.id.menupiece_city:
                GameView.pieceStyle = 2;
                optionsMenu.findItem(R.id.menupiece_city).setChecked(true);
                gameView.invalidate();
                break;
            case R.id.menupiece_stone:
                GameView.pieceStyle = 3;
                optionsMenu.findItem(R.id.menupiece_stone).setChecked(true);
                gameView.invalidate();
                break;
            default: {
                break;
            }
        }
        // The board is redrawn after every item, whether or not the item changed it.
        gameView.invalidate();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing cancels any recognition session. Recognition starts again through
        // showMainLayout, the about dialog, the settings return or the talk button.
        recognizer.cancelRecognition();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //定義歡迎畫面
    private class SplashView extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * The activity reference gives the fade thread a way to reach handler once the animation
         * ends.
         */
        JqmqActivity activity;
        int alpha;
        Paint paint;
        SurfaceHolder holder;

        public SplashView(JqmqActivity activity) {
            super(activity);
            this.activity = activity;
            alpha = 255;
            paint = new Paint();
            holder = this.getHolder();
            holder.addCallback(this);
        }

        class FadeRunnable implements Runnable {
            public void run() {
                Canvas canvas;
                // Alpha steps through 255, 245, down to 5: 26 frames. The first frame is held an
                // extra 1000 ms and each frame is followed by 50 ms, about 2.3 s in all before
                // msgShowMain.
                for (int i = 255; i > 0; i -= 10) {
                    alpha = i;
                    canvas = holder.lockCanvas(null);
                    try {
                        synchronized (holder) {
                            // Each frame paints the whole screen black at full opacity, then the
                            // bitmap at the current alpha, so the image fades into black.
                            paint.setColor(Color.BLACK);
                            paint.setAlpha(255);
                            canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
                            paint.setAlpha(alpha);
                            if (welcomeBitmap != null) {
                                // The image is centred: on a 1920-pixel-high screen, a
                                // 1080-pixel-high image gets top 420. left is about 0, because the
                                // bitmap was scaled to the screen width.
                                int left = (int) (screenWidth / 2.0f - welcomeBitmap.getWidth() / 2);
                                int top = (int) ((screenHeight - welcomeBitmap.getHeight()) / 2.0f);
                                canvas.drawBitmap(welcomeBitmap, left, top, paint);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // lockCanvas can return null when the surface is not ready. The draw then
                        // throws inside the try, the exception is printed, and unlocking is
                        // skipped.
                        if (canvas != null)
                            holder.unlockCanvasAndPost(canvas);
                    }
                    try {
                        if (i == 255) Thread.sleep(1000);
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } // end of for
                // The fade thread ends by posting msgShowMain, and the main thread then replaces
                // this view through showMainLayout.
                activity.handler.sendEmptyMessage(msgShowMain);
            }
        }

        // 在实例化时默认调用此方法
        public void surfaceCreated(SurfaceHolder holder) {
            // Each surface creation starts a new fade thread, and each thread ends by posting its
            // own msgShowMain.
            new Thread(new FadeRunnable()).start();
        }

        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        }

        public void surfaceDestroyed(SurfaceHolder arg0) {
        }
    }
}
