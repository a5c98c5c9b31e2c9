package com.dormevio.zhiyue.android.utils.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dormevio.zhiyue.android.system.SystemManagers;

/**
 * 该类的作用是调用Android系统的默认播放器来播放视频
 * */
public class VideoPlayer {

	Context context;
	String video_url;
public VideoPlayer(String video_url,Context context){
	this.context=context;
	this.video_url=video_url;
}
public void play(){
	Uri uri = Uri.parse(video_url); 
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.setDataAndType(uri, "video/*");
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
	// Checking first avoids startActivity throwing ActivityNotFoundException when no player app is
	// installed.
	if (SystemManagers.intentCanBeHandled(context, intent)) {
		context.startActivity(intent);
	} else {					
		Toast.makeText(context, "找不到视频播放器", Toast.LENGTH_SHORT).show();
	}
}

}
