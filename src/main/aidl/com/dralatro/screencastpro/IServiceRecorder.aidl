package com.dralatro.screencastpro;

// The recorder service below API 21, which runs ffmpeg as root. The video bitrate, size and frame
// rate come as ffmpeg options ("-b 8000000", "-s 540x960" or "", "-r 30").
interface IServiceRecorder
{
	boolean isRecording();
	void setFloatingButton(boolean show);
	boolean isNotificationVisible();
	void setNotificationVisible(boolean visible);
	void setVideoBitrate(String bitrateOption);
	void setSamplingRate(String samplingRate);
	void setChannels(int channels);
	void setSoundBitrate(String soundBitrate);
	void setSizeOption(String sizeOption);
	void setFrameRate(String frameRateOption);
	void setDelayIndex(int delayIndex);
	void setAudioEnabled(boolean enabled);
	void setRecordingNotification(boolean enabled);
	void setShowTouches(boolean show);
	void setCameraEnabled(boolean enabled);
	void setCameraSize(int width, int height);
	boolean stopRecording();
	void startRecording();
	String getLog();
}
