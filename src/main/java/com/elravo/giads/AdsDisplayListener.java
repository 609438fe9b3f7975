package com.elravo.giads;

//Event listener for ads
public interface AdsDisplayListener {
	//Show started
	void OnVideoStarted();
	//Show completed
	void OnVideoFinished();
	//Show cancelled
	void OnVideoCancelled();
	//Show failed. reason contains error message.
	void OnVideoFailed(String reason);
}
