package com.dralatro.screencastpro;

// The recorder service on API 21 and later. The names do not say what the values are: see
// MainActivity.onActivityResult and ServiceRecorder for what each one carries.
interface RecorderService
{
	boolean isRecording();
	void setFloatingButton(boolean show);
	boolean isPaused();
	void setNotificationVisible(boolean visible);
	void setFileName(String bitrate);
	void setTitle(String samplingRate);
	void setOrientation(int channels);
	void setWatermark(String soundBitrate);
	void setOutputPath(String frameRate);
	void setFrameRate(int delayPosition);
	void setBitrate(int sizePosition);
	void setAudioEnabled(boolean enabled);
	void setMicEnabled(boolean notification);
	void setShowTouches(boolean show);
	void setCountdownEnabled(boolean frontCamera);
	void setSize(int width, int height);
	void stop();
	boolean isMuted();
	String getFileName();
}
