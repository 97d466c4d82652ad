package com.ralsario.received;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

/**
 * 接收处理分享而来的内容
 * <p>
 * Uni-app module that reads content shared into the host activity and returns code, message,
 * data and FileName to JavaScript.
 */
public class ReceivedModule extends UniModule {

    private static final String TAG = "receivedModule";
    private List<String> receivedFilePaths;
    private UniJSCallback receiveCallBack;
    /**
     * Keeps the launching intent across calls so that handled content can be removed from it.
     */
    private Intent intent = null;
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final int REQUEST_CODE_PERMISSIONS = 100;
    
    private Context mContext;

    /**
     * 处理收到分享而来的内容
     * @param callback UniJSCallback<br>
     * 关于返回的内容结构，参考<p>{@link #setResult}
     */
    @UniJSMethod(uiThread = false)
    public void handleReceivedContent(final UniJSCallback callback) {
        // Any exception is logged and answered with code -1.
        try {
            mContext = mWXSDKInstance.getContext();
            boolean isFromData = false;

            final JSONObject resultJSON = new JSONObject();
            Uri uri = null;
            String type = "";
            String content = "";

            // 检查是否有分享内容
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                intent = activity.getIntent();
            }

            // intent keeps the value from an earlier call when the context is not an Activity.
            if (intent == null) {
                setResult(resultJSON, -1, "未接收到分享内容", null, null);
                callback.invoke(resultJSON);
                return;
            }

            final String action = intent.getAction();
            // A share without a MIME type counts as an empty type.
            type = intent.getType() != null ? intent.getType() : "";

            if (Intent.ACTION_SEND.equals(action)) {
                isFromData = false;
                // Text shared without a stream comes in EXTRA_TEXT.
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                content = uri != null ? uri.toString() : intent.getStringExtra(Intent.EXTRA_TEXT);
            } else {
                isFromData = true;
                uri = intent.getData();
                content = intent.getDataString();
            }

            if (content == null || "".equals(content)) {
                setResult(resultJSON, -1, "未收到分享内容", null, null);
                callback.invoke(resultJSON);
                return;
            }

            // Only a URI is decoded; shared text is kept as it is.
            content = uri != null ? Uri.decode(content) : content;
            // 如果内容中包含"content://"则构建Uri路径，否则直接分享字符串
            if (content.contains("content://")) {
                handleContentUri(resultJSON, content, uri, type, mContext);
                callback.invoke(resultJSON); // 在所有情况下调用invoke
                // Clearing the consumed data or extra keeps a later call on the same activity from
                // returning the same share again.
                if (isFromData) {
                    intent.setData(null); // 防止ACTION_VIEW方式重复使用
                } else {
                    intent.removeExtra(Intent.EXTRA_STREAM); // 从 intent 中移除本次分享的内容
                }
            } else {
                handlePlainText(resultJSON, content, type);
                callback.invoke(resultJSON); // 在所有情况下调用invoke
                if (isFromData) {
                    intent.setData(null); // 防止ACTION_VIEW方式重复使用
                } else {
                    intent.removeExtra(Intent.EXTRA_TEXT); // 从 intent 中移除本次分享的内容
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleReceivedContent failed.", e);
            JSONObject errorJSON = new JSONObject();
            setResult(errorJSON, -1, "接收分享内容失败" + e.getMessage(), null, null);
            callback.invoke(errorJSON);
        }
    }

    /**
     * 根据 mime 类型处理以 content uri 形式分享而来的内容
     * @param resultJSON JSONObject
     * @param content String
     * @param uri Uri
     * @param mimeType String
     * @param context Context
     * @throws JSONException JSONException
     */
    private void handleContentUri(JSONObject resultJSON, String content, Uri uri, String mimeType, Context context)
        throws JSONException {
        
        String filePath = null;
        // Provider URIs that are not FileProvider URIs use FileUtil and "type" 2; FileProvider
        // URIs use FileUtils and "type" 1.
        if(!content.contains(".fileprovider/")){
            filePath = FileUtil.getFilePathFromContentUri(uri, (Activity) context);
            resultJSON.put("type", 2);
            Log.d(TAG, "filePath from contentUri: " + filePath);
        }else {
            filePath = FileUtils.getFilePathFromContentUri(context, uri);
            resultJSON.put("type", 1);
            Log.d(TAG, "filePath from fileProviderUri: " + filePath);
        }
        // filePath can be null when resolving fails; the ".pptx" check below then throws, and the
        // caller answers code -1.
        String fileName = FileUtil.getFileName(filePath);
        // For text, the value comes from EXTRA_TEXT, or from the file when only a stream is shared.
        if ("text/plain".equals(mimeType)) {
            // 文本可能很长，所以单独处理
            String textData = intent.getStringExtra(Intent.EXTRA_TEXT);
            setResult(resultJSON, 0, "收到分享内容", textData != null ? textData : filePath, textData != null ? null : fileName);
        } else if (mimeType.startsWith("image/")) {
            // 图片
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.startsWith("audio/")) {
            // 音频
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.startsWith("video/")) {
            // 视频
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/pdf") ||
            mimeType.equals("application/msword") ||
            mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
            mimeType.equals("application/vnd.ms-excel") ||
            mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            // 文档
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
            (mimeType.isEmpty() && filePath.endsWith(".pptx"))) {
            // 其他文档类型
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.isEmpty()) {
            // 其他文件类型，如压缩文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/zip")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/x-rar-compressed")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/rar")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/x-7z-compressed")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/3ox")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/3oxz")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.equals("application/7z")) {
            // 压缩文件，可以进一步处理为解压文件
            setResult(resultJSON, 0, "收到分享内容", filePath, fileName);
        } else if (mimeType.isEmpty()) {
            // Unreachable, because an empty mimeType is already taken by the earlier isEmpty
            // branch.
            setResult(resultJSON, 0, "没有后缀的文件类型的数据", filePath, fileName);
        } else {
            setResult(resultJSON, -1, "未知分享内容类型", null, null);
        }
    }

    /**
     * Non-URI content counts as a success only when the MIME type is exactly text/plain.
     */
    private void handlePlainText(JSONObject resultJSON, String content, String mimeType) throws JSONException {
        if ("text/plain".equals(mimeType)) {
            setResult(resultJSON, 0, "收到分享内容", content, null);
        } else {
            setResult(resultJSON, -1, "未知分享内容类型", null, null);
        }
    }

    /**
     * 根据不同的数据类型返回不同的 data数据给前端<br>
     * @param resultJSON JSONObject
     * @param code 状态码
     * <li>0 成功</li>
     * <li>-1 失败</li>
     * <br>
     * @param message 返回信息
     * @param data String 数据
     * @param FileName 文件名
     * @throws JSONException JSONException
     */
    private void setResult(JSONObject resultJSON, int code, String message, String data, String FileName)
        throws JSONException {
        resultJSON.put("code", code);
        resultJSON.put("message", message);
        // Null data or FileName leaves that key out entirely rather than sending null. The key is
        // spelled "FileName" with a capital F.
        if (data != null) {
            resultJSON.put("data", data);
        }
        if (FileName != null) {
            resultJSON.put("FileName", FileName);
        }
    }

}
