/*
 * Opens the Android share chooser from uni-app JavaScript, either for one file or text (shareFile
 * and shareContent) or for several images at once (shareMultipleImages). For non-text types the
 * path must exist, and it is turned into a content URI through the app's FileProvider on Android N
 * and later, or into a file URI before that, then attached as EXTRA_STREAM. For "text" the path
 * string itself is sent as EXTRA_TEXT and the file system is not touched. The first two methods
 * answer with JSON: code 0 once the chooser is started, -2 for a missing file, -1 for any
 * exception. The multi-image method answers with a plain string, or with null on success.
 */
package com.ralsario.received;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;

public class FileShareModule extends UniModule {

	
	/**
	 * Code 0 only means the chooser activity was started; startActivity returns without waiting
	 * for the user to pick a target or finish sharing.
	 */
	@UniJSMethod(uiThread = false)
	public void shareFile(String filePath, String fileType, UniJSCallback callback) {
		// Built before the type is known but used only in the non-text branch below.
		File file = new File(filePath);
		try {
			// 创建分享文件意图
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// For every type except "text", handleContent has already invoked the callback with
			// code -2 when it returns false, so returning here keeps the callback from firing
			// twice. A null fileType throws here and is answered with code -1 by the catch.
			if (!fileType.equalsIgnoreCase("text") && !handleContent(filePath, callback)) {
				return;
			}
			// 根据文件类型设置意图
			if (fileType.equalsIgnoreCase("image")) {
				// 处理图片分享
				shareIntent.setType("image/*");
			} else if (fileType.equalsIgnoreCase("video")) {
				// 处理视频分享
				shareIntent.setType("video/*");
			} else if (!fileType.equalsIgnoreCase("text")) {
				// 处理其他类型文件分享
				shareIntent.setType("application/*");
			}
			// The type chain above leaves the MIME type unset for "text"; it is set here together
			// with the extra.
			if (fileType.equalsIgnoreCase("text")) {
				// 分享文件内容
				shareIntent.setType("text/plain");
				// For "text" the path string itself is shared as the text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, filePath);
				mWXSDKInstance.getContext().startActivity(Intent.createChooser(shareIntent, "分享文件"));
			} else {
				// The FileProvider authority is the package name plus ".fileprovider".
				// getUriForFile throws IllegalArgumentException when the file lies outside the
				// paths that provider serves, which ends in the catch as code -1.
				Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(mWXSDKInstance.getContext(),
								mWXSDKInstance.getContext().getPackageName() + ".fileprovider", file)
						: Uri.fromFile(file);
				// The read grant lets the receiving app open the content URI; the file URI used on
				// older versions gets no flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				mWXSDKInstance.getContext().startActivity(Intent.createChooser(shareIntent, "分享文件"));
			}
			// 创建并返回 JSON 对象作为响应
			JSONObject response = new JSONObject();
			response.put("code", 0);
			response.put("message", "分享成功");
			callback.invoke(response);
		} catch (Exception e) {
			// 创建并返回 JSON 对象作为错误响应
			JSONObject errorResponse = new JSONObject();
			errorResponse.put("code", -1);
			errorResponse.put("message", "分享失败" + e.getMessage());
			callback.invoke(errorResponse);
		}
	}

	/**
	 * Invokes the callback with code -2 when the file is missing.
	 *
	 * @return whether the file exists, so that callers stop when it does not
	 */
	public boolean handleContent(String filePath, UniJSCallback callback) {
		File file = new File(filePath);
		boolean exists = file.exists();
		if (!exists) {
			JSONObject errorResponse = new JSONObject();
			errorResponse.put("code", -2);
			errorResponse.put("message", "文件不存在");
			callback.invoke(errorResponse);
		}
		return exists;
	}

        /**
         * Gives the same results as shareFile, but each branch checks existence and builds its own
         * URI inline, and the chooser title differs.
         */
        @UniJSMethod(uiThread = false)
	public void shareContent(String filePath, String fileType, UniJSCallback callback) {
		try {
			// 创建分享文件意图
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// 根据文件类型设置意图
			if (fileType.equalsIgnoreCase("image")) {
				// 处理图片分享
				File file = new File(filePath);
				// A missing file is answered with code -2, and the method returns before any
				// chooser is shown.
				if (!file.exists()) {
					JSONObject errorResponse = new JSONObject();
					errorResponse.put("code", -2);
					errorResponse.put("message", "文件不存在");
					callback.invoke(errorResponse);
					return;
				}
				shareIntent.setType("image/*");
				Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(mWXSDKInstance.getContext(),
								mWXSDKInstance.getContext().getPackageName() + ".fileprovider", file)
						: Uri.fromFile(file);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			} else if (fileType.equalsIgnoreCase("video")) {
				// 处理视频分享
				File file = new File(filePath);
				if (!file.exists()) {
					JSONObject errorResponse = new JSONObject();
					errorResponse.put("code", -2);
					errorResponse.put("message", "文件不存在");
					callback.invoke(errorResponse);
					return;
				}
				shareIntent.setType("video/*");
				Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(mWXSDKInstance.getContext(),
								mWXSDKInstance.getContext().getPackageName() + ".fileprovider", file)
						: Uri.fromFile(file);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			} else if (fileType.equalsIgnoreCase("text")) {
				// 分享文件内容
				shareIntent.setType("text/plain");
				// No existence check is made: the path string is shared as the text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, filePath);
			} else {
				// 处理其他类型文件分享
				File file = new File(filePath);
				if (!file.exists()) {
					JSONObject errorResponse = new JSONObject();
					errorResponse.put("code", -2);
					errorResponse.put("message", "文件不存在");
					callback.invoke(errorResponse);
					return;
				}
				shareIntent.setType("application/*");
				Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(mWXSDKInstance.getContext(),
								mWXSDKInstance.getContext().getPackageName() + ".fileprovider", file)
						: Uri.fromFile(file);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			}

			// 开始分享
			Intent chooserIntent = Intent.createChooser(shareIntent, "分享内容");
			mWXSDKInstance.getContext().startActivity(chooserIntent);

			// 创建并返回 JSON 对象作为成功响应
			JSONObject response = new JSONObject();
			response.put("code", 0);
			response.put("message", "分享成功");
			callback.invoke(response);
		} catch (Exception e) {
			// 创建并返回 JSON 对象作为错误响应
			JSONObject errorResponse = new JSONObject();
			errorResponse.put("code", -1);
			errorResponse.put("message", "分享失败" + e.getMessage());
			callback.invoke(errorResponse);
		}
	}

	/**
	 * Every path is checked and converted before any intent is built. The first missing path stops
	 * the whole share, and the callback receives a plain string naming that path instead of a JSON
	 * object.
	 */
	@UniJSMethod(uiThread = false)
	public void shareMultipleImages(ArrayList<String> imagePaths, UniJSCallback callback) {
	    Log.d("SharePlugin", "Sharing multiple images...");
	    ArrayList<Uri> imageUris = new ArrayList<>();
	    // This loop runs outside the try, so a null list or an exception from getUriForFile
	    // propagates to the caller instead of reaching the callback.
	    for (String imagePath : imagePaths) {
	        File imageFile = new File(imagePath);
	        if (!imageFile.exists()) {
	            callback.invoke("文件 " + imagePath + " 不存在");
	            return;
	        }
	        // 获取文件Uri
	        Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
	                ? FileProvider.getUriForFile(mWXSDKInstance.getContext(),
	                        mWXSDKInstance.getContext().getPackageName() + ".fileprovider", imageFile)
	                : Uri.fromFile(imageFile);
	        imageUris.add(imageUri);
	    }

	    try {
	        // 创建分享意图
	        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        shareIntent.setType("image/*");
	        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
	        // Unlike the single-file methods, the read grant is added on every Android version.
	        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	        // 开始分享
	        mWXSDKInstance.getContext().startActivity(Intent.createChooser(shareIntent, "分享多张图片"));
	        // Null here signals success; the catch below passes the exception message instead.
	        callback.invoke(null); // 成功回调
	    } catch (Exception e) {
	        callback.invoke(e.getMessage()); // 失败回调
	    }
	}

}
