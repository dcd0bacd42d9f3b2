package com.dralatro.screencastpro;

// The recorder service below API 21, which runs ffmpeg as root. The names do not say what the
// values are: see MainActivity.startRecording and ServiceRecorder for what each one carries.
interface IServiceRecorder
{
	boolean isRecording();
	void setDebugMode(boolean floatingButton);
	boolean isReady();
	void setShowNotification(boolean visible);
	void stopRecording();
	void setLabel(String bitrateOption);
	void setEncoder(String samplingRate);
	void setBitRate(int channels);
	void setCodec(String soundBitrate);
	void setFileName(String sizeOption);
	void setOutputPath(String frameRateOption);
	void setFrameRate(int delayPosition);
	void setAudioEnabled(boolean enabled);
	void setMicrophoneMuted(boolean notification);
	void setShowTouches(boolean show);
	void setCameraEnabled(boolean enabled);
	void setVideoSize(int width, int height);
	boolean isPaused();
	void pauseRecording();
	String getFileName();
}
