package com.dralatro.screencastpro;

// The recorder service on API 21 and later, which records through a MediaProjection.
interface RecorderService
{
	boolean isRecording();
	void setFloatingButton(boolean show);
	boolean isNotificationVisible();
	void setNotificationVisible(boolean visible);
	void setVideoBitrate(String bitrate);
	void setSamplingRate(String samplingRate);
	void setChannels(int channels);
	void setSoundBitrate(String soundBitrate);
	void setFrameRate(String frameRate);
	void setDelayIndex(int delayIndex);
	void setSizeIndex(int sizeIndex);
	void setAudioEnabled(boolean enabled);
	void setRecordingNotification(boolean enabled);
	void setShowTouches(boolean show);
	void setCameraEnabled(boolean enabled);
	void setCameraSize(int width, int height);
	void startRecording();
	boolean stopRecording();
	String getLog();
}
